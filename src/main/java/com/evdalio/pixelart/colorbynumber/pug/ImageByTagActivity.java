/*
 * Lists the images that carry one tag in a three-column staggered grid. launch puts the tag into
 * the intent, and onCreate reads it back, builds a Retrofit Service and requests the images for
 * that tag. A successful answer replaces images, and showImages builds a new PhotoAdapter and
 * layout manager. Pull-to-refresh sends the same request with the same tag and rebuilds the grid
 * the same way, while error statuses and failures only stop the spinner.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.evdalio.pixelart.colorbynumber.adapter.PhotoAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.model.ImageReponse;

import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shows the images that carry a given tag.
 */
public class ImageByTagActivity extends BaseToolbarActivity
{

    /**
     * The tag from the launching intent; every request in this screen uses it.
     */
    String tag;
    RecyclerView recyclerView;
    Service service;
    public List<Image> images;
    SwipeRefreshLayout swipeRefresh;
    private static final int INITIAL_SPACE = 300;
    private boolean firstLaunch;

    private PhotoAdapter adapter;
    /**
     * Starts this screen with the tag under the key "tag", the key onCreate reads.
     */
    public static void launch(int[] startingLocation, Activity startingActivity, String tag)
    {
        Intent intent = new Intent(startingActivity, ImageByTagActivity.class);
        intent.putExtra("tag", tag);
        startingActivity.startActivity(intent);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_image_tag);
        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.rvUserProfile);
        // getExtras() returns null for an intent with no extras, so this screen must be started
        // with a tag extra, as launch does.
        tag = getIntent().getExtras().getString("tag");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            firstLaunch = true;
        }
        // The spinner stays on until the first tag request's callback turns it off.
        swipeRefresh.setRefreshing(true);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/colorpixel/public/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(Service.class);
        final Call<ImageReponse> getImageByTag = service.getImageByTag(tag);
        getImageByTag.enqueue(new Callback<ImageReponse>() {
            @Override
            public void onResponse(Call<ImageReponse> call, Response<ImageReponse> response) {
                swipeRefresh.setRefreshing(false);
                // A non-2xx answer leaves the grid as it was and shows no message.
                if (response.isSuccessful()) {
                    images = response.body().getData();
                     showImages();
                }
            }

            @Override
            public void onFailure(Call<ImageReponse> call, Throwable t) {
                t.printStackTrace();
                swipeRefresh.setRefreshing(false);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new Call is built for each refresh, because a Retrofit Call can be enqueued
                // only once.
                final Call<ImageReponse> getImageByTag = service.getImageByTag(tag);
                getImageByTag.enqueue(new Callback<ImageReponse>() {
                    @Override
                    public void onResponse(Call<ImageReponse> call, Response<ImageReponse> response) {
                        swipeRefresh.setRefreshing(false);
                        if (response.isSuccessful()) {
                            images = response.body().getData();
                            showImages();
                        }
                    }

                    @Override
                    public void onFailure(Call<ImageReponse> call, Throwable t) {
                        t.printStackTrace();
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        });
    }



    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Needs images to be set. Each call swaps in a new adapter and a fresh three-column vertical
     * StaggeredGridLayoutManager, so the grid starts again from the top.
     */
    private void showImages()
    {
        adapter = new PhotoAdapter(this, images);
        recyclerView.setAdapter(adapter);
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sglm);

        // Any change of scroll state, including coming back to idle, pauses the adapter's
        // animations. setOnScrollListener keeps just this one listener across rebuilds.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                adapter.setAnimationPaused(true);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
}
