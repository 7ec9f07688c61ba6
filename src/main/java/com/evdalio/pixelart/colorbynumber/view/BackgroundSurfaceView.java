/*
 * Replays a finished pixel picture on a SurfaceView. A render thread redraws the whole canvas each
 * pass and adds one more colored square from the click list per frame. It then either holds the
 * full picture or cycles through the cached GIF frames, and starts over. The setters must supply
 * the click list, the color maps, the grid width, the square size and the GIF flags before the
 * surface is created, because surfaceCreated reads them to load frames and start the thread. A
 * preloader thread and the render thread both fill one ConcurrentHashMap of frame bitmaps, keyed
 * by frame index.
 */
package com.evdalio.pixelart.colorbynumber.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evdalio.pixelart.colorbynumber.bean.ColorBean;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.GifExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

  /**
   * Written on the UI thread in surfaceCreated and surfaceDestroyed and read by the render loop,
   * so it is volatile for the loop to see the stop.
   */
  private volatile boolean running;
  private Thread renderThread;
  private SurfaceHolder holder;
  /**
   * Number of click-list squares drawn in the current frame. It counts up to size() + 1, where the
   * hold or GIF branch takes over, and is reset to 0 to replay.
   */
  private int drawnCount = 0;
  private Paint fillPaint;
  private String gifFileName;
  private boolean gifEnabled;
  private ArrayList<File> gifFiles;
  /**
   * Cache from frame index to rendered bitmap, created in loadGifFrames only when the frame folder
   * has files.
   */
  private Map<Integer, Bitmap> frameBitmaps;
  private int frameIndex = 0;
  private Context mContext;
  /**
   * Counts the frames the current GIF frame has been shown. At 3 it advances, so each GIF frame
   * stays on screen for 4 render passes.
   */
  private int frameTick;
  private boolean gifFinished;
  private int gridWidth;
  private int squareSize;
  private ArrayList<Integer> mClickSquareList;
  private HashMap<Integer, ColorBean> mColorBeanHashMap;
  private ArrayList<ColorBean> mColorBeanArrayList;
  private Paint grayPaint;
  private boolean mDrawGrayBackground;
  private int offsetX;
  private int offsetY;
  private float scale;
  private int canvasSize;
  /**
   * Counts the frames the completed picture has been held. It runs 0 through 100, so 101 frames,
   * before the replay restarts.
   */
  private int idleCounter;

  public BackgroundSurfaceView(Context context) {
    this(context, null);
  }

  public BackgroundSurfaceView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BackgroundSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
    holder = getHolder();
    holder.addCallback(this);
    // Default taken from preferences. setDrawGrayBackground can override it afterwards.
    mDrawGrayBackground = AppPreferences.getInstance().isDrawBackground();
  }

  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    // Runs before the thread starts, so gifFiles and frameBitmaps exist by the time the loop
    // reaches the GIF branch, provided setGif and setFinish were called first.
    loadGifFrames();
    running = true;
    frameTick = 0;
    drawnCount = 0;
    frameIndex = 0;
    fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);

    grayPaint = new Paint();
    grayPaint.setStyle(Paint.Style.FILL);
    canvasSize = CommonUtils.getScreenWidth();
    computeLayout();

    // Each creation starts a new render thread. surfaceDestroyed clears running and waits for it.
    renderThread = new Thread(this);
    renderThread.start();
  }

  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d("cjy==", "surface==destroy");
    running = false;
    try {
      // Blocks until the loop finishes its current frame and exits, so no canvas is locked after
      // the surface is gone. An interrupt ends the wait silently.
      renderThread.join();
    } catch (InterruptedException e) {
    }
  }

  // Replays the colored squares one per frame, then shows the finished picture
  // (or loops the GIF frames) for a while before starting over.
  public void run() {
    while (running) {
      Canvas canvas = null;

      try {
        // lockCanvas can return null while the surface is unavailable. The drawColor call then
        // throws, the catch logs it, and the loop retries after the sleep.
        canvas = holder.lockCanvas(null);
        canvas.drawColor(Color.WHITE);
        // The test is <= so the frame with drawnCount == size draws every square once. Example
        // with 3 squares: drawnCount 0, 1, 2, 3 draw that many squares, and 4 moves to the else
        // branch.
        if (drawnCount <= mClickSquareList.size()) {
          if (mDrawGrayBackground) {
            drawGraySquares(canvas);
          }
          for (int i = 0; i < drawnCount; i++) {
            final int id = mClickSquareList.get(i);
            // The color comes from the bean keyed by the square id. A missing id throws, and the
            // catch abandons the rest of that frame.
            fillPaint.setColor(mColorBeanHashMap.get(mClickSquareList.get(i)).getDrawColor());
            canvas.drawRect(mColorBeanHashMap.get(id).getColorRect(), fillPaint);
          }

          drawnCount++;
        } else {
          // GIF playback needs both flags. Otherwise the static picture is held.
          if (gifEnabled && gifFinished) {
            if (gifFiles.size() > 0) {
              if (frameIndex < gifFiles.size()) {
                // A bitmap already put in the map by the preloader or an earlier pass is reused.
                // Otherwise the frame is decoded here and cached.
                if (frameBitmaps.get(frameIndex) != null) {
                  canvas.drawBitmap(frameBitmaps.get(frameIndex), 0, 0, null);
                } else {
                  String[] colors = GifExporter.readColorCodes(gifFiles.get(frameIndex));
                  Bitmap bitmap = GifExporter.renderPixelGrid(colors, gridWidth, squareSize);
                  frameBitmaps.put(frameIndex, bitmap);
                  canvas.drawBitmap(bitmap, 0, 0, null);
                }
                if (frameTick == 3) {
                  frameTick = 0;
                  frameIndex++;
                } else {
                  frameTick++;
                }
              } else {
                // Past the last frame the index wraps to 0, and only the white fill is shown on
                // that pass.
                frameIndex = 0;
              }
            } else {
              // With no frame files, the full picture is held for 101 frames. Then one frame shows
              // only the gray tiles, and the replay restarts.
              if (idleCounter <= 100) {
                if (mDrawGrayBackground) {
                  drawGraySquares(canvas);
                }
                for (int i = 0; i < mClickSquareList.size(); i++) {
                  final int id = mClickSquareList.get(i);
                  fillPaint.setColor(mColorBeanHashMap.get(mClickSquareList.get(i)).getDrawColor());
                  canvas.drawRect(mColorBeanHashMap.get(id).getColorRect(), fillPaint);
                }
                idleCounter++;
              } else {
                if (mDrawGrayBackground) {
                  drawGraySquares(canvas);
                }
                idleCounter = 0;
                // Resetting drawnCount makes the next frame begin the square-by-square replay from
                // empty.
                drawnCount = 0;
              }
            }
          } else {
            if (idleCounter <= 100) {
              if (mDrawGrayBackground) {
                drawGraySquares(canvas);
              }
              for (int i = 0; i < mClickSquareList.size(); i++) {
                final int id = mClickSquareList.get(i);
                fillPaint.setColor(mColorBeanHashMap.get(mClickSquareList.get(i)).getDrawColor());
                canvas.drawRect(mColorBeanHashMap.get(id).getColorRect(), fillPaint);
              }
              idleCounter++;
            } else {
              if (mDrawGrayBackground) {
                drawGraySquares(canvas);
              }
              idleCounter = 0;
              drawnCount = 0;
            }

          }
        }
      } catch (Exception e) {
        // Any exception in a frame is logged and the loop keeps running. The finally block still
        // posts a locked canvas.
        Log.d("cjy==surface", e.getMessage() + "");
      } finally {
        if (canvas != null) {
          holder.unlockCanvasAndPost(canvas);
        }
      }
      // Sets the pace: one frame per 20 ms plus drawing time.
      SystemClock.sleep(20);

    }
  }

  /**
   * Collects the frame files from the cache-dir subfolder named gifFileName, skipping names that
   * start with "._", and starts the preloader. If the folder is missing or empty, gifFiles stays
   * an empty list and the render loop falls back to holding the picture.
   */
  public void loadGifFrames() {
    if (gifEnabled && gifFinished) {
      gifFiles = new ArrayList<>();
      File gifFolder = new File(mContext.getCacheDir().getAbsolutePath() + "/" + gifFileName);

      if (gifFolder.exists() && gifFolder.isDirectory()) {
        if (gifFolder.listFiles() != null && gifFolder.listFiles().length > 0) {
          // Frames play in name order.
          final File[] files = gifFolder.listFiles();
          Arrays.sort(files);
          frameBitmaps = new ConcurrentHashMap<>();
          for (int i = 0; i < files.length; i++) {
            if (!files[i].getName().startsWith("._")) {
              gifFiles.add(files[i]);
            }
          }
          // The preloader runs alongside the render loop. Both may render the same index, and each
          // put simply replaces the entry.
          new Thread(new BitmapPreloader()).start();
        }
      }
    }
  }

  /**
   * Scales a canvasSize square to the height left after reserving 280 dp and 80 dp. The result is
   * centered horizontally, centered vertically within the height minus 280 dp, and shifted down 70
   * dp.
   */
  public void computeLayout() {
    // Example: a 1920 px screen at density 3 gives 1920 − 840 − 240 = 840 px. With canvasSize
    // 1080, scale ≈ 0.778, offsetX = (1080 − 840) / 2 = 120 and offsetY = (1920 − 840 − 840) / 2 +
    // 210 = 330.
    int heightAvailable = CommonUtils.getScreenHeight() - CommonUtils.dpToPx(280) - CommonUtils.dpToPx(80);
    scale = (float) heightAvailable / canvasSize;
    offsetX = (int) ((CommonUtils.getScreenWidth() - canvasSize * scale) / 2f);
    offsetY = (int) (((CommonUtils.getScreenHeight() - CommonUtils.dpToPx(280) - canvasSize * scale) / 2f) + CommonUtils.dpToPx(70));
  }

  public void setGif(boolean gif) {
    this.gifEnabled = gif;
  }

  public void setFinish(boolean finish) {
    this.gifFinished = finish;
  }

  public void setContext(Context context) {
    this.mContext = context;
  }

  public void setGifFileName(String fileName) {
    this.gifFileName = fileName;
  }

  public void setWidth(int width) {
    this.gridWidth = width;
  }

  public void setSquareSize(int squareSize) {
    this.squareSize = squareSize;
  }

  public void setClickSquareList(ArrayList<Integer> mClickSquareList) {
    this.mClickSquareList = mClickSquareList;
  }

  public void setmColorBeanHashMap(HashMap<Integer, ColorBean> mColorBeanHashMap) {
    this.mColorBeanHashMap = mColorBeanHashMap;
  }

  public void setmColorBeanArrayList(ArrayList<ColorBean> mColorBeanArrayList) {
    this.mColorBeanArrayList = mColorBeanArrayList;
  }

  public void setDrawGrayBackground(boolean drawGrayBackground) {
    this.mDrawGrayBackground = drawGrayBackground;
  }

  /**
   * Renders every frame in index order and caches it, so the render loop rarely has to decode a
   * frame itself.
   */
  class BitmapPreloader implements Runnable {
    @Override
    public void run() {
      for (int i = 0; i < gifFiles.size(); i++) {
        String[] colors = GifExporter.readColorCodes(gifFiles.get(i));
        Bitmap bitmap = GifExporter.renderPixelGrid(colors, gridWidth, squareSize);
        frameBitmaps.put(i, bitmap);
      }
    }
  }

  /**
   * Draws a translucent gray tile for each bean in the array list, under the colored squares drawn
   * after it.
   */
  public void drawGraySquares(Canvas canvas) {
    for (int i = 0; i < mColorBeanArrayList.size(); i++) {
      // A gray color of −1, the same int as opaque white, or 0 marks a square that gets no gray tile.
      if (mColorBeanArrayList.get(i).getGrayColor() != -1 && mColorBeanArrayList.get(i).getGrayColor() != 0) {
        grayPaint.setColor(mColorBeanArrayList.get(i).getGrayColor());
        // Alpha is applied after setColor because setColor also sets the paint's alpha from the
        // color. 120 of 255 leaves the tiles about half transparent.
        grayPaint.setAlpha(120);
        canvas.drawRect(mColorBeanArrayList.get(i).getColorRect(), grayPaint);
      }
    }
  }

}
