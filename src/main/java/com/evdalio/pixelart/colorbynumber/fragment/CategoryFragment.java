/*
 * Shows the server's categories in a two-column staggered grid. onCreateView inflates the grid and
 * starts an asynchronous fetch. When a successful answer arrives while the fragment is still
 * attached, its list becomes a new CategoryAdapter on that grid.
 */
package com.evdalio.pixelart.colorbynumber.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdalio.pixelart.colorbynumber.adapter.CategoryAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.CategoryResponse;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Categories tab: every category from the server; a tap opens its pictures.
 */
public class CategoryFragment extends Fragment {
    RecyclerView recyclerView;

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Two columns, scrolling vertically. The cells keep their own heights instead of lining up
        // in rows.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // The fetch runs on every view creation, so a recreated view asks the server again.
        loadCategories();
        return view;
    }

    private void loadCategories() {
        // A new Retrofit client is built on each load. Retrofit requires the base URL to end with
        // "/", because relative endpoint paths are resolved against it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/colorpixel/public/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        Service service = retrofit.create(Service.class);
        service.getCategories().enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                // The answer can arrive after the fragment has detached; getActivity() is then
                // null and the answer is dropped.
                if (response.isSuccessful() && getActivity() != null) {
                    // The body's data list goes to the adapter unchanged.
                    recyclerView.setAdapter(new CategoryAdapter(getActivity(), response.body().getData()));
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                // A failure is only logged, and the grid stays empty.
                t.printStackTrace();
            }
        });
    }
}
