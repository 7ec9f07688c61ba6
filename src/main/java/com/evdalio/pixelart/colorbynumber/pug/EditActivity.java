/*
 * Runs the colour-by-number editor for one picture. loadPicture reads the picture's bitmap,
 * numbers its colours, restores saved work into a PixelBoard and hands the same cell data to
 * NumView, PixelView and the palette adapter. NumView reports touches, zoom, pan and fills through
 * the public callbacks, and each is forwarded to PixelView so its drawing follows the view being
 * touched. Any cell change sets a flag that onPause uses to save through PixelView; a complete,
 * zoomed-out picture is saved at once and its fills are replayed. Exporting starts PixelView's
 * animation, whose end arrives through onVideoExportEnd before the video is shared.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdalio.pixelart.colorbynumber.adapter.ColorAdapter;
import com.evdalio.pixelart.colorbynumber.bean.ColorBlockBean;
import com.evdalio.pixelart.colorbynumber.callback.OnColorSelectedListener;
import com.evdalio.pixelart.colorbynumber.config.Constants;
import com.evdalio.pixelart.colorbynumber.gallery.GalleryItem;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.BitmapUtils;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.DirectoryUtils;
import com.evdalio.pixelart.colorbynumber.util.GifExporter;
import com.evdalio.pixelart.colorbynumber.util.PixelBoard;
import com.evdalio.pixelart.colorbynumber.util.ShareHelper;
import com.evdalio.pixelart.colorbynumber.view.BackgroundSurfaceView;
import com.evdalio.pixelart.colorbynumber.view.NumView;
import com.evdalio.pixelart.colorbynumber.view.PixelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * The colouring editor for the picture named by the "file_name" extra. NumView takes the touches
 * and calls back here; each change is passed on to PixelView so both views stay aligned. Leaving
 * saves the work; a complete picture shows the replay of its fills, which can be exported as a
 * video and shared.
 */
public class EditActivity extends AppCompatActivity {
  /** The zoomed-out scale of both views: the picture takes 90% of the screen width. */
  private static final float MIN_SCALE = 0.9f;
  /** Milliseconds per frame of an exported GIF. */
  private static final int GIF_DELAY = 100;

  private PixelView pixelView;
  private NumView numView;
  private BackgroundSurfaceView replayView;
  private ColorAdapter colorAdapter;
  private Button zoomButton;
  private Button findButton;
  private Button eraserButton;
  private Button exportButton;
  private Button gifButton;
  private ProgressBar colorProgress;
  private ProgressBar exportProgress;
  private TextView completionText;

  /**
   * Holds the cells, colour beans and click history given to both views and the replay; built once
   * in loadPicture.
   */
  private PixelBoard pixelBoard;
  private String fileName;
  /**
   * Palette colours by position; the colour at position p carries number p + 1.
   */
  private ArrayList<Integer> colors;
  /**
   * Follows what NumView last reported through updateZoomButton, so the same button either zooms
   * to the target or resets.
   */
  private boolean zoomIn = true;
  /**
   * Set by every cell change and cleared after each save, so onPause writes only when there is
   * unsaved work.
   */
  private boolean changed;
  /**
   * Stops onZoomOutFinished from saving and rebuilding the replay again while it is showing;
   * onPictureUnfinished clears it.
   */
  private boolean replayShown;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit);
    fileName = getIntent().getStringExtra("file_name");

    pixelView = (PixelView) findViewById(R.id.editor_pixel_view);
    numView = (NumView) findViewById(R.id.editor_num_view);
    replayView = (BackgroundSurfaceView) findViewById(R.id.editor_replay);
    zoomButton = (Button) findViewById(R.id.editor_zoom);
    findButton = (Button) findViewById(R.id.editor_find);
    eraserButton = (Button) findViewById(R.id.editor_eraser);
    exportButton = (Button) findViewById(R.id.editor_export);
    gifButton = (Button) findViewById(R.id.editor_gif);
    colorProgress = (ProgressBar) findViewById(R.id.editor_color_progress);
    exportProgress = (ProgressBar) findViewById(R.id.editor_export_progress);
    completionText = (TextView) findViewById(R.id.editor_completion);
    // The replay draws the cells in picture coordinates: a square one screen width on each side.
    replayView.getLayoutParams().height = CommonUtils.getScreenWidth();

    // Must follow all the findViewById calls, because loadPicture selects the first colour
    // (touching eraserButton) and sets the completion text and GIF button.
    loadPicture();

    findViewById(R.id.editor_back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    zoomButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (zoomIn) {
          numView.zoomInToTarget();
        } else {
          numView.resetZoom();
        }
      }
    });
    findButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        numView.focusNextUnfilled();
      }
    });
    eraserButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The button's selected state is the eraser flag, copied into both views so a touch erases
        // in NumView and PixelView alike.
        boolean clear = !eraserButton.isSelected();
        eraserButton.setSelected(clear);
        numView.setClearColor(clear);
        pixelView.setClearColor(clear);
      }
    });
    exportButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        exportVideo();
      }
    });
    gifButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        saveGif();
      }
    });
  }

  /**
   * Numbers the picture's colours 1..N, builds the cells (restoring saved progress) and hands
   * them to both views and the palette.
   */
  private void loadPicture() {
    // Tries a saved file first, then the offlinework assets folder, then the asset by its bare
    // name; the first bitmap that loads is used.
    Bitmap bitmap = BitmapUtils.loadFileBitmap(fileName, this, 1);
    if (bitmap == null) {
      bitmap = BitmapUtils.loadAssetBitmap("offlinework/" + fileName, this);
    }
    if (bitmap == null) {
      bitmap = BitmapUtils.loadAssetBitmap(fileName, this);
    }
    // Only the per-colour counts are needed, so the bitmap is recycled straight after counting.
    SparseIntArray counts = BitmapUtils.countColors(bitmap);
    bitmap.recycle();

    // colour -> number, numbers following the colours' order in counts
    SparseIntArray colorMap = new SparseIntArray();
    ArrayList<ColorBlockBean> blocks = new ArrayList<>();
    colors = new ArrayList<>();
    // Numbers follow the order of counts: if it holds colour A with 5 cells and then B with 3, A
    // becomes number 1 at palette position 0 and B number 2 at position 1. selectColor and
    // setColorFinished rely on position being number - 1.
    for (int i = 0; i < counts.size(); i++) {
      colorMap.put(counts.keyAt(i), i + 1);
      blocks.add(new ColorBlockBean(counts.keyAt(i), counts.valueAt(i)));
      colors.add(blocks.get(i).getColor());
    }

    pixelBoard = new PixelBoard();
    // The numbering is set on the board before loadWork restores the saved work for this name.
    pixelBoard.setColorCounts(colorMap);
    pixelBoard.loadWork(fileName, this);

    // NumView gets the same size, cell size, bean collections and numbering as PixelView below, so
    // a cell index means the same cell in both.
    numView.setWidth(pixelBoard.getWidth());
    numView.setHeight(pixelBoard.getHeight());
    numView.setSquareSize(pixelBoard.getCellSize());
    numView.setMinScale(MIN_SCALE);
    numView.setmColorBeanHashMap(pixelBoard.getBeanMap());
    numView.setmColorBeanArrayList(pixelBoard.getColorBeans());
    numView.setColorBlockBeanArrayList(blocks);
    numView.setColorMapSparseIntArray(colorMap);
    numView.layoutSafely();

    pixelView.setWidth(pixelBoard.getWidth());
    pixelView.setHeight(pixelBoard.getHeight());
    // PixelView takes the cell size as an int, so the board's value is truncated here.
    pixelView.setSquareSize((int) pixelBoard.getCellSize());
    pixelView.setMinScale(MIN_SCALE);
    pixelView.setBitmapFileName(fileName);
    pixelView.setClickSquareList(pixelBoard.getClickHistory());
    pixelView.setmColorBeanHashMap(pixelBoard.getBeanMap());
    pixelView.setmColorBeanArrayList(pixelBoard.getColorBeans());
    pixelView.setColorMapSparseIntArray(colorMap);
    // The canvas has to exist before drawAll paints every restored cell onto it.
    pixelView.createCanvas();
    pixelView.drawAll();
    pixelView.invalidate();

    colorAdapter = new ColorAdapter(colors);
    colorAdapter.setSelectListener(new OnColorSelectedListener() {
      @Override public void onColorSelected(int type, int position, int color, int number) {
        // Only the position is used; selectColor derives the number as position + 1.
        selectColor(position);
      }
    });
    RecyclerView palette = (RecyclerView) findViewById(R.id.editor_palette);
    palette.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    palette.setAdapter(colorAdapter);

    // NumView refreshes from the restored cells before the first palette colour is made current.
    numView.refreshState();
    selectColor(0);
    completionText.setText(pixelView.getPaintCompletion());
    // The GIF button appears only when gifFrames finds cached frames for this picture.
    gifButton.setVisibility(gifFrames() != null ? View.VISIBLE : View.GONE);
  }

  /** Sets the colour at palette position on both views; this also leaves the eraser. */
  private void selectColor(int position) {
    // Picking a colour always turns the eraser off, on the button and in both views, before the
    // new number and colour are set.
    eraserButton.setSelected(false);
    numView.setClearColor(false);
    pixelView.setClearColor(false);
    numView.setClickNum(position + 1);
    pixelView.setClickNum(position + 1);
    numView.setNewColor(colors.get(position));
    pixelView.setNewColor(colors.get(position));
    colorAdapter.setSelectedPosition(position);
    colorAdapter.notifyDataSetChanged();
  }

  public void setColorFinished(int number, boolean finished) {
    // number is 1-based, so its palette row is number - 1; the row is redrawn only when the flag
    // really changes.
    if (colorAdapter.getFinished().get(number - 1) != finished) {
      colorAdapter.getFinished().set(number - 1, finished);
      colorAdapter.notifyItemChanged(number - 1);
    }
  }

  public void onPictureUnfinished() {
    // Re-arms onZoomOutFinished, so finishing the picture again saves and shows a fresh replay.
    replayShown = false;
    replayView.setVisibility(View.GONE);
  }

  public void onScaleChanged(float ratioUnit, float minScale, float scale, float step, float x, float y) {
    // Only the zoom step and focus point are passed on; PixelView applies the same step at x, y to
    // keep track of NumView.
    pixelView.zoomAt(step, x, y);
  }

  public void updateZoomButton(boolean zoomIn) {
    this.zoomIn = zoomIn;
    zoomButton.setText(zoomIn ? R.string.editor_zoom_in : R.string.editor_zoom_out);
  }

  public void onTranslated(float dx, float dy) {
    pixelView.pan(dx, dy);
  }

  /**
   * type is not used here. Each change is mirrored into PixelView, the completion text updated and
   * the work marked for saving; export is enabled because there is now a history to replay.
   */
  public void onCellChanged(int type, int index) {
    pixelView.onCellClicked(index);
    pixelView.invalidate();
    completionText.setText(pixelView.getPaintCompletion());
    changed = true;
    exportButton.setEnabled(true);
  }

  public void onCellFilled() {
    completionText.setText(pixelView.getPaintCompletion());
  }

  public void onWrongColor() {
    Toast.makeText(this, R.string.editor_wrong_color, Toast.LENGTH_SHORT).show();
  }

  public void updateColorProgress(int filled, int total) {
    // The maximum is set first so the new progress is not clamped against the previous colour's
    // total.
    colorProgress.setMax(total);
    colorProgress.setProgress(filled);
  }

  /** The find button is offered while the chosen colour has unfilled cells. */
  public void setColorUnfinished(boolean unfinished) {
    // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout does not shift.
    findButton.setVisibility(unfinished ? View.VISIBLE : View.INVISIBLE);
  }

  public void onFocusedUnfilled() {
    // Both views have already moved to the cell.
  }

  /** The picture is complete and zoomed out: save it and replay the fills. */
  public void onZoomOutFinished() {
    if (replayShown) {
      return;
    }
    replayShown = true;
    // Saving here and clearing changed means onPause will not save the same state again.
    pixelView.saveUserPage();
    changed = false;

    // The replay gets the board's click history and beans, the GIF flags for this name, and the
    // board width and truncated cell size to lay out its cells.
    replayView.setClickSquareList(pixelBoard.getClickHistory());
    replayView.setmColorBeanHashMap(pixelBoard.getBeanMap());
    replayView.setmColorBeanArrayList(pixelBoard.getColorBeans());
    replayView.setGif(isGif());
    replayView.setFinish(isGifFinished());
    replayView.setGifFileName(fileName);
    replayView.setWidth(pixelBoard.getWidth());
    replayView.setSquareSize((int) pixelBoard.getCellSize());
    replayView.setDrawGrayBackground(AppPreferences.getInstance().isDrawBackground());
    replayView.setVisibility(View.VISIBLE);
  }

  /** Called by PixelView before it saves, with the account the work is saved under; the editor shows no account. */
  public void updateUserInfo(String token, String name) {
  }

  /** Called by PixelBoard for each click restored from the saved work: there is a replay to export. */
  public void onClickRestored() {
    exportButton.setEnabled(true);
  }

  private boolean isGif() {
    // Both preference strings are space-separated names; padding the list with a leading space and
    // the name with spaces on both sides matches whole names only, so "cat" is not found in
    // "bigcat ". Each stored name must be followed by a space to be found.
    return (" " + AppPreferences.getInstance().getGifFileNames()).contains(" " + fileName + " ");
  }

  private boolean isGifFinished() {
    return (" " + AppPreferences.getInstance().getFinishedGifNames()).contains(" " + fileName + " ");
  }

  private File getStorageDir() {
    // SANDBOX_FOLDER is appended to the external storage root path as a string.
    return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.SANDBOX_FOLDER);
  }

  /** The video PixelView writes: the picture's name plus ".mp4" in SANDBOX_FOLDER. */
  private File getVideoFile() {
    return new File(getStorageDir(), fileName + ".mp4");
  }

  private void exportVideo() {
    DirectoryUtils.createStorageDir();
    // The animation draws from these, so they are refreshed from the board on every export.
    pixelView.setClickSquareList(pixelBoard.getClickHistory());
    pixelView.setmColorBeanHashMap(pixelBoard.getBeanMap());
    pixelView.setmColorBeanArrayList(pixelBoard.getColorBeans());
    pixelView.setGif(isGif());
    pixelView.setFinish(isGifFinished());
    pixelView.setGifFileName(fileName);
    pixelView.setDrawGrayBackground(AppPreferences.getInstance().isDrawBackground());
    // Stays disabled until onVideoExportEnd, so a second export cannot start while one is running.
    exportButton.setEnabled(false);
    exportProgress.setIndeterminate(true);
    exportProgress.setVisibility(View.VISIBLE);
    pixelView.startAnimation();
  }

  /**
   * Called from the encoding thread when the export ends; a failed export has left no file.
   */
  public void onVideoExportEnd() {
    // This is reached from the encoding thread, so all view work is posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        exportButton.setEnabled(true);
        File video = getVideoFile();
        // Success is judged only by whether the video file exists.
        if (!video.exists()) {
          exportProgress.setVisibility(View.GONE);
          Toast.makeText(EditActivity.this, R.string.editor_export_failed, Toast.LENGTH_SHORT).show();
          return;
        }
        exportProgress.setIndeterminate(false);
        exportProgress.setProgress(exportProgress.getMax());
        // The media scan makes the new video visible to other apps before it is shared.
        CommonUtils.notifyMediaScanner(EditActivity.this, video.getAbsolutePath());
        shareVideo(video.getAbsolutePath());
      }
    });
  }

  /** Offers the apps that take a video; the chosen one gets the file. */
  private void shareVideo(final String path) {
    final ShareHelper shareHelper = new ShareHelper();
    final List<GalleryItem> targets = shareHelper.collectShareTargets(this, new ArrayList<GalleryItem>(), "video/*");
    // With no targets listed, shareVideoTo is called with a null target and no dialog is shown.
    if (targets == null || targets.isEmpty()) {
      shareHelper.shareVideoTo(this, null, path);
      return;
    }
    // Titles keep the order of targets, so the dialog's which index picks the matching target.
    String[] titles = new String[targets.size()];
    for (int i = 0; i < targets.size(); i++) {
      titles[i] = targets.get(i).getTitle();
    }
    new AlertDialog.Builder(this)
      .setTitle(R.string.editor_share_title)
      .setItems(titles, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareHelper.shareVideoTo(EditActivity.this, targets.get(which), path);
        }
      })
      .show();
  }

  /**
   * The picture's animation frames (colour-code files in the cache folder named after it), in
   * name order, or null when it has none.
   */
  private File[] gifFrames() {
    // Frames are looked for only when the picture is listed both as a GIF and as finished.
    if (!isGif() || !isGifFinished()) {
      return null;
    }
    // listFiles returns null when the folder is missing or unreadable; that and an empty folder
    // both mean no frames.
    File[] frames = new File(getCacheDir(), fileName).listFiles();
    if (frames == null || frames.length == 0) {
      return null;
    }
    // File sorts by path, so frames are encoded in the order of their names.
    Arrays.sort(frames);
    return frames;
  }

  /** Encodes the picture's animation frames into name.gif in SANDBOX_FOLDER. */
  private void saveGif() {
    DirectoryUtils.createStorageDir();
    // The whole GIF is built in memory, with GIF_DELAY milliseconds per frame, before anything is
    // written.
    byte[] gif = GifExporter.encodeColorFiles(this, pixelBoard.getWidth(), 9999, gifFrames(), GIF_DELAY);
    File file = new File(getStorageDir(), fileName + ".gif");
    // try-with-resources closes the stream on success and on error; a write error shows its
    // message instead of the saved path.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(gif);
      Toast.makeText(this, getString(R.string.editor_gif_saved, file.getAbsolutePath()), Toast.LENGTH_SHORT).show();
    } catch (IOException e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Leaving the screen saves only when a cell changed since the last save.
    if (changed) {
      pixelView.saveUserPage();
      changed = false;
    }
  }

  @Override protected void onDestroy() {
    // Both views free their bitmaps before the activity is torn down.
    numView.releaseBitmap();
    pixelView.release();
    super.onDestroy();
  }
}
