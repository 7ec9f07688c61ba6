/*
 * Shows every image the API returns in a three-column staggered grid with pull-to-refresh.
 * onCreate builds the Retrofit service once and starts the first fetch with the spinner already
 * showing, and each later pull sends the same request through the stored service. Every successful
 * answer replaces images and goes through showImages, while every answer or failure stops the
 * spinner.
 */
package com.evdalio.pixelart.colorbynumber.pug;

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

public class NewImageActivity extends BaseToolbarActivity {

  public List<Image> images;
  SwipeRefreshLayout refreshLayout;
  /**
   * Kept after onCreate so the refresh listener can reuse it without building another Retrofit
   * instance.
   */
  Service service;
  RecyclerView imageList;
  private PhotoAdapter imageAdapter;

  private boolean firstLaunch;
  private static final int THUMBNAIL_SIZE = 300;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_new_image_activity);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    imageList = (RecyclerView) findViewById(R.id.rvUserProfile);

    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    if (savedInstanceState == null) {
      firstLaunch = true;
    }

    // Shows the spinner for the first load, since that load is not triggered by a pull.
    refreshLayout.setRefreshing(true);

    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl("https://api.example/colorpixel/public/api/v1/")
      .addConverterFactory(GsonConverterFactory.create())
      .build();
    service = retrofit.create(Service.class);
    service.getAllImage().enqueue(new Callback<ImageReponse>() {
      @Override
      public void onResponse(Call<ImageReponse> call, Response<ImageReponse> response) {
        refreshLayout.setRefreshing(false);
        // An unsuccessful answer keeps the grid as it was; only the spinner stops.
        if (response.isSuccessful()) {
          images = response.body().getData();
          showImages();
        }
      }

      @Override public void onFailure(Call<ImageReponse> call, Throwable t) {
        t.printStackTrace();
        refreshLayout.setRefreshing(false);
      }
    });

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // Same request and handling as the first load in onCreate, so a change to one should be
        // mirrored in the other.
        service.getAllImage().enqueue(new Callback<ImageReponse>() {
          @Override
          public void onResponse(Call<ImageReponse> call, Response<ImageReponse> response) {
            refreshLayout.setRefreshing(false);
            if (response.isSuccessful()) {
              images = response.body().getData();
              showImages();
            }
          }

          @Override public void onFailure(Call<ImageReponse> call, Throwable t) {
            t.printStackTrace();
            refreshLayout.setRefreshing(false);
          }
        });
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    return true;
  }

  /**
   * Replaces the adapter and the layout manager on every load rather than updating the existing
   * ones.
   */
  private void showImages() {
    imageAdapter = new PhotoAdapter(NewImageActivity.this, images);
    imageList.setAdapter(imageAdapter);

    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3,
      StaggeredGridLayoutManager.VERTICAL);
    imageList.setLayoutManager(staggeredGridLayoutManager);

    imageList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Fires on every scroll state change, idle included, and nothing shown here sets the
        // paused flag back to false.
        imageAdapter.setAnimationPaused(true);
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }
}
