/*
 * Shows the top-user leaderboard. onCreate sets up the toolbar and a vertical list, builds a
 * Retrofit Service with a Gson converter and requests getTopUser asynchronously. The progress bar
 * is shown during the request and hidden in both callbacks; only a successful response carrying
 * data installs a TopUserAdapter, so any failure leaves the list empty.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.evdalio.pixelart.colorbynumber.adapter.TopUserAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.TopUserResponse;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The leaderboard from getTopUser; TopUserAdapter highlights the user's own row and opens the
 * profile of the row tapped.
 */
public class TopUserActivity extends BaseToolbarActivity {

    RecyclerView recyclerView;
    ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_user);
        // toolbar is inherited from BaseToolbarActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.rv_top_user);
        loadingBar = (ProgressBar) findViewById(R.id.progress_bar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        setTitle(R.string.profile_top_users);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A new Retrofit instance is built each time the screen is created; Gson turns the
        // response body into a TopUserResponse.
        Service service = new Retrofit.Builder()
                .baseUrl("https://api.example/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(Service.class);
        loadingBar.setVisibility(View.VISIBLE);
        // enqueue runs the request off the main thread, and on Android Retrofit delivers both
        // callbacks back on the main thread, so views are touched directly.
        service.getTopUser().enqueue(new Callback<TopUserResponse>() {
            @Override
            public void onResponse(Call<TopUserResponse> call, Response<TopUserResponse> response) {
                loadingBar.setVisibility(View.GONE);
                // A non-success status or a body without data leaves the list with no adapter.
                if (response.isSuccessful() && response.body().getData() != null) {
                    recyclerView.setAdapter(new TopUserAdapter(TopUserActivity.this, response.body().getData()));
                }
            }

            @Override
            public void onFailure(Call<TopUserResponse> call, Throwable t) {
                // A network or parsing failure is only logged; the spinner is hidden and nothing
                // else is shown.
                t.printStackTrace();
                loadingBar.setVisibility(View.GONE);
            }
        });
    }
}
