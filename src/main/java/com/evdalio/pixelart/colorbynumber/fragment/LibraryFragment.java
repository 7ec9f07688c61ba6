/*
 * Shows the pictures of category LIBRARY_CATEGORY_ID in a two-column staggered grid. onCreateView
 * starts an asynchronous fetch. A successful answer gets one extra entry inserted, becomes an
 * OfflineImageAdapter tagged LIBRARY_TAG, and is kept in a field. onResume uses that field to
 * redraw every cell.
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

import com.evdalio.pixelart.colorbynumber.adapter.OfflineImageAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.ImageDownload;
import com.evdalio.pixelart.colorbynumber.model.ImageDownloadRespone;

import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Library tab: the pictures of the library's own category, with the promoted app at slot 2
 * like a category's grid.
 */
public class LibraryFragment extends Fragment {
    /**
     * The category id requested from the server.
     */
    public static final int LIBRARY_CATEGORY_ID = 1;
    /**
     * Passed to the adapter with the list.
     */
    public static final String LIBRARY_TAG = "Library";
    RecyclerView recyclerView;
    /**
     * Stays null until the first successful load, which is why onResume checks it.
     */
    OfflineImageAdapter adapter;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        loadImages();
        return view;
    }

    private void loadImages() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/colorpixel/public/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        Service service = retrofit.create(Service.class);
        service.getImageFromCategory(LIBRARY_CATEGORY_ID).enqueue(new Callback<ImageDownloadRespone>() {
            @Override
            public void onResponse(Call<ImageDownloadRespone> call, Response<ImageDownloadRespone> response) {
                // The answer can arrive after the fragment has detached; getActivity() is then
                // null and the answer is dropped.
                if (response.isSuccessful() && getActivity() != null) {
                    List<ImageDownload> images = response.body().getData();
                    // The adapter shows the promoted app in place of the entry at slot 2.
                    images.add(Math.min(2, images.size()), new ImageDownload(1234432132, "1ddda1logo.png", "xx", "free"));
                    adapter = new OfflineImageAdapter(getActivity(), images, LIBRARY_TAG);
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<ImageDownloadRespone> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A picture opened from here is stored on return, and its cell shows the stored copy.
        if (adapter != null) {
            // A full refresh redraws every cell, since the adapter is not told which picture
            // changed.
            adapter.notifyDataSetChanged();
        }
    }
}
