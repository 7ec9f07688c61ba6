/*
 * Lets the user pick an image from a three-column grid and crop it, then hands the cropped result
 * back to whichever screen started this one. Picking an image opens CropActivity for a result.
 * When that result comes back OK, the returned data URI is copied onto this activity's own intent
 * and returned as its result before the screen finishes. The options menu switches the adapter
 * between image sources.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.evdalio.pixelart.colorbynumber.images.adapter.ImageSelectAdapter;
import com.evdalio.pixelart.colorbynumber.images.util.DensityUtils;
import com.evdalio.pixelart.colorbynumber.images.util.GridSpacingDecoration;
import com.evdalio.pixelart.colorbynumber.images.util.SelectedImage;
import com.evdalio.pixelart.colorbynumber.images.cropimage.CropActivity;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class ImagesCropActivity extends AppCompatActivity
  implements ImageSelectAdapter.OnImageSelectedListener {

  /**
   * Request code that ties CropActivity's result back to onActivityResult.
   */
  private static final int REQUEST_CODE_CROP = 9999;

  private static final int SPAN_COUNT = 3;

  private ImageSelectAdapter imageAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(pixelart.unicorn.colorbynumber.paintbynumber.R.layout.activity_images_select);
    setupViews();
  }

  private void setupViews() {
    setTitle(getString(pixelart.unicorn.colorbynumber.paintbynumber.R.string.crop_images));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    RecyclerView recyclerView =
      (RecyclerView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.recycler_select_images);
    recyclerView.setHasFixedSize(true);
    // Sets 2dp of spacing between the three columns, converted to pixels for the screen density.
    recyclerView.addItemDecoration(new GridSpacingDecoration(SPAN_COUNT,
      DensityUtils.dpToPx(this, 2.0F), false));
    GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
    recyclerView.setLayoutManager(layoutManager);
    imageAdapter = new ImageSelectAdapter(this);
    imageAdapter.setOnImageSelectedListener(this);
    recyclerView.setAdapter(imageAdapter);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or failed crop leaves this screen open so another image can be picked.
    if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CROP) {
      // Reusing the incoming intent keeps whatever extras the caller sent and adds the cropped
      // image's URI as its data.
      Intent intent = getIntent();
      intent.setData(data.getData());
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(pixelart.unicorn.colorbynumber.paintbynumber.R.menu.menu_select_images, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    // Handled items return true; any other id falls through to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case pixelart.unicorn.colorbynumber.paintbynumber.R.id.menu_all:
        imageAdapter.setFilter(1);
        break;
      case pixelart.unicorn.colorbynumber.paintbynumber.R.id.menu_external:
        imageAdapter.setFilter(ImageSelectAdapter.FILTER_EXTERNAL);
        break;
      case pixelart.unicorn.colorbynumber.paintbynumber.R.id.menu_internal:
        imageAdapter.setFilter(ImageSelectAdapter.FILTER_INTERNAL);
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void onImageSelected(SelectedImage image) {
    Intent intent = new Intent(this, CropActivity.class);
    // CropActivity reads the chosen image's file path from the "test" extra.
    intent.putExtra("test", image.getPath());
    startActivityForResult(intent, REQUEST_CODE_CROP);
  }
}
