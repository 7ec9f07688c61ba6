/*
 * Lists the images of one category in a two-column staggered grid. The category id comes from the
 * "position" extra and the tag from the "tag" extra, and both are passed to OnlineAdapter along
 * with the fetched list. The swipe layout only serves as a loading spinner for the single fetch
 * started in onCreate, and leaving the screen with back shows an interstitial ad.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.adapter.OnlineAdapter;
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

public class OnlineActivity extends AppCompatActivity {
  RecyclerView recyclerView;
  OnlineAdapter adapter;
  int categoryId;
  String tag;
  List<ImageDownload> images;
  SwipeRefreshLayout refreshLayout;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_offline_activity);
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    refreshLayout.setRefreshing(true);
    // The intent must carry extras; a missing "position" reads as 0 and a missing "tag" as null.
    categoryId = getIntent().getExtras().getInt("position");
    tag = getIntent().getExtras().getString("tag");
    recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    loadImages();
  }

  private void loadImages() {
    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl("https://api.example/colorpixel/public/api/v1/")
      .addConverterFactory(GsonConverterFactory.create())
      .build();
    Service service = retrofit.create(Service.class);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    service.getImageFromCategory(categoryId).enqueue(new Callback<ImageDownloadRespone>() {
      @Override
      public void onResponse(Call<ImageDownloadRespone> call,
                             Response<ImageDownloadRespone> response) {
        // The spinner stops on any answer; an unsuccessful one leaves the grid empty.
        refreshLayout.setRefreshing(false);
        if (response.isSuccessful()) {
          images = response.body().getData();

          // extra entry inserted at position 2, or at the end of shorter lists
          images.add(Math.min(2, images.size()), new ImageDownload(1234432132, "1ddda1logo.png", "xx", "free"));
          // The extra entry is part of the list the adapter shows, so with five results it becomes
          // the third of six cells.
          adapter = new OnlineAdapter(OnlineActivity.this, images, tag, categoryId);
          recyclerView.setAdapter(adapter);

          StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
            StaggeredGridLayoutManager.VERTICAL);
          recyclerView.setLayoutManager(staggeredGridLayoutManager);
        }
      }

      @Override public void onFailure(Call<ImageDownloadRespone> call, Throwable t) {
        t.printStackTrace();
        refreshLayout.setRefreshing(false);
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // adapter stays null until the first successful load; after that, each return to this screen
    // redraws every row from the current list.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onBackPressed() {
    // The ad is requested on every back press, before the screen closes.
    SandBoxDemoApplication.showInterstitialAd();
    super.onBackPressed();
  }
}
