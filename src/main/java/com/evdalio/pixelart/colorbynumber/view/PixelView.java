/*
 * Renders a paint-by-number grid onto an offscreen RGB_565 bitmap and shows it through drawMatrix,
 * which zoomAt and pan move and clampMatrix keeps over contentRect. Cells are ColorBean objects
 * held both in colorBeans and in colorBeanMap under the key column + row * gridWidth.
 * onCellClicked, drawAll and resetColors repaint them, and clickSquareList records the fill order.
 * saveUserPage and getAlbumBitmap turn that state into a saved picture and a database record.
 * startAnimation launches VideoRenderThread, whose drawFrame callback replays the fill order, then
 * frame files and logo bitmaps, into an MP4. The grid size, bean collections and minScale must be
 * set before createCanvas or drawAll, setWidth must run before startAnimation, and release comes
 * last.
 */
package com.evdalio.pixelart.colorbynumber.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.bean.ColorBean;
import com.evdalio.pixelart.colorbynumber.config.Constants;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.GreenDaoUtils;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.UserColorProperty;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.BitmapUtils;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.GifExporter;
import com.evdalio.pixelart.colorbynumber.video.FrameListener;
import com.evdalio.pixelart.colorbynumber.video.VideoEncoder;
import com.evdalio.pixelart.colorbynumber.pug.EditActivity;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PixelView extends ImageView {

    private Paint colorPaint;
    private Paint whitePaint;
    private Paint grayPaint;
    /**
     * Number of the currently picked color, compared with ColorBean.getColorNum in onCellClicked;
     * it stays -1 until setClickNum runs.
     */
    private int clickNum = -1;
    private Canvas drawCanvas;
    private Bitmap bitmap;
    private int newColor;
    private boolean clearColor;
    private Matrix logoMatrix;
    /**
     * Cell edge in the 400-unit video frame, set by setWidth to 400 / gridWidth; it sizes
     * cellRects, drawGrayCells and the cells drawn in drawFrame, not the on-screen bitmap.
     */
    private float cellSize = 10;
    private Paint backgroundPaint;
    /**
     * Side of the square on-screen bitmap, fixed to the screen width when the view is built;
     * getMappedRect and contentRect assume the same width.
     */
    private int canvasSize = CommonUtils.getScreenWidth();
    private float minScale;
    private boolean gif;
    private ArrayList<File> gifFiles;
    /**
     * animIndex and gifIndex are the positions AnimationTask has reached in clickSquareList and
     * gifFiles; its constructor resets both.
     */
    private int animIndex = 0;
    /**
     * Number of fill entries shown in the current video frame; it keeps counting past
     * clickSquareList.size() to time the hold phase.
     */
    private int revealCount = 0;
    private int gifIndex = 0;
    /**
     * gifFrameIndex picks the next frame file in drawFrame, gifFrameRepeat counts how often it has
     * been shown, and loopCount counts restarts of the sequence, capped at four.
     */
    private int gifFrameIndex = 0;
    private int loopCount = 0;
    private int logoIndex = 0;
    private VideoRenderThread renderThread;
    private VideoEncoder videoEncoder;
    private Matrix drawMatrix;
    private float offsetY;
    private float offsetX;
    private boolean finish;
    private String gifFileName;
    /**
     * Cell size passed to GifExporter.renderPixelGrid by AnimationTask, truncated to int; the
     * video path uses cellSize instead.
     */
    private float squareSize;
    /**
     * Frames rendered by AnimationTask, keyed by position in gifFiles; soft references let the
     * garbage collector drop them under memory pressure, after which the task renders them again.
     */
    private HashMap<Integer, SoftReference<Bitmap>> gifBitmapCache;
    /**
     * Frames for the video, keyed like gifFiles; a ConcurrentHashMap because BitmapPreloader fills
     * it on its own thread while VideoRenderThread reads and fills it too.
     */
    private Map<Integer, SoftReference<Bitmap>> fileBitmapCache;
    private int gifFrameRepeat = 0;
    private int logoRepeat = 0;
    private int logoLoops = 0;
    private int logoSize;
    private int logoHeight;
    /**
     * Number of fill entries added per frame in the reveal phase; 1 unless VideoRenderThread
     * raises it for long videos.
     */
    private int revealStep = 1;
    private Bitmap albumBitmap;
    private Paint cellPaint;
    /**
     * Rectangles of every cell in 400-unit video space, keyed column + row * gridWidth; created
     * empty by setWidth and filled once by startAnimation.
     */
    private SparseArray<RectF> cellRects;
    private ArrayList<Bitmap> logoBitmaps;
    private ArrayList<String> logoNames;

    /**
     * Screen area the zoomed bitmap must keep covered; set by initLayout, or lazily by
     * clampMatrix.
     */
    private RectF contentRect;

    private boolean drawGrayBackground;
    private Bitmap bitmapCanvas;
    private EditActivity activity;
    public PixelView(Context context) {
        this(context, null);
    }

    public PixelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PixelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cast ties the view to EditActivity: inflating it under any other Context throws
        // ClassCastException. The activity receives updateUserInfo and onVideoExportEnd calls and
        // is used to decode logo resources.
        activity = (EditActivity) context;
        initPaints();
    }

    /**
     * 初始化画笔与矩阵
     */
    public void initPaints(){
        grayPaint = new Paint();
        grayPaint.setStyle(Paint.Style.FILL);

        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);

        colorPaint = new Paint();
        colorPaint.setStyle(Paint.Style.FILL);

        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        drawMatrix = new Matrix();
    }

    public void setGifFileName(String gifFileName) {
        this.gifFileName = gifFileName;

    }

    /**
     * Allocates the screen-width square bitmap, wraps it in drawCanvas and computes the starting
     * matrix. An OutOfMemoryError is swallowed, so on a first call drawCanvas stays null and
     * drawAll returns at once.
     */
    public void createCanvas() {
        try {
            bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.RGB_565);
            drawCanvas = new Canvas(bitmap);
            initLayout();

        } catch (OutOfMemoryError error) {

        }
    }

    public void updateMatrix() {
        drawMatrix.reset();
        // Fits the canvas into the screen height minus 360 dp, centers it horizontally, and
        // centers it vertically in the height minus 280 dp before moving it 70 dp down. With a
        // 1080x2160 screen and 3 px per dp: scale = (2160 - 840 - 240) / 1080 = 1.0, x offset 0, y
        // offset (2160 - 840 - 1080) / 2 + 210 = 330.
        float scale = (float) (CommonUtils.getScreenHeight() - CommonUtils.dpToPx(280f) - CommonUtils.dpToPx(80f)) / canvasSize;
        drawMatrix.postScale(scale, scale);
        //居中显示
        drawMatrix.postTranslate((CommonUtils.getScreenWidth() - canvasSize * scale) / 2, (CommonUtils.getScreenHeight() - CommonUtils.dpToPx(280f) - canvasSize * scale) / 2 + CommonUtils.dpToPx(70f));
    }
    /**
     * Repaints every cell from colorBeans: each rectangle is whitened, then filled with its draw
     * color, or with its faint gray hint when the draw color is white or 0. Returns without
     * drawing while createCanvas has not produced a canvas; colorBeans must already be set.
     */
    public void drawAll(){
        if (drawCanvas != null) {
            drawCanvas.drawColor(Color.WHITE);
        }else{
            return;
        }

        for (int i = 0; i < colorBeans.size(); i++) {
            ColorBean colorBean = colorBeans.get(i);
            clearCell(colorBean);
            if (colorBean.getDrawColor() != Color.WHITE && colorBean.getDrawColor() != 0) {
                drawColor(colorBean);
            } else {
                drawGray(colorBean);
            }

        }
    }

    private void drawGray(ColorBean colorBean) {
        // -1 equals Color.WHITE, so white and zero hints are skipped and the cell stays white;
        // other hints are drawn at alpha 120 of 255 over the white.
        if (colorBean.getGrayColor() != -1 && colorBean.getGrayColor() != 0) {
            grayPaint.setColor(colorBean.getGrayColor());
            grayPaint.setAlpha(120);
            drawCanvas.drawRect(colorBean.getColorRect(), grayPaint);
        }

    }

    private void drawColor(ColorBean colorBean) {
        // A draw color of 0 marks an unpainted cell, which is left untouched; otherwise the cell
        // is whitened first so the new fill does not blend with what was there.
        if (colorBean.getDrawColor() != 0) {
            clearCell(colorBean);
            colorPaint.setColor(colorBean.getDrawColor());
            drawCanvas.drawRect(colorBean.getColorRect(), colorPaint);
        }

    }

    /**
     * 背景参数初始化
     */
    public void initLayout() {

        // Computes the starting scale and placement of the bitmap; minScale must be set before
        // this runs, since with its default of 0 the bitmap is scaled to nothing.
        int offsetHeight;
        int bottomHeight;
        // The bottom band grows with screen width: 32 dp up to 400 dp wide, 50 dp up to 720 dp, 90
        // dp above that.
        if (CommonUtils.getScreenWidth() <= CommonUtils.dpToPx(400)) {
            bottomHeight = CommonUtils.dpToPx(32);
        } else if (CommonUtils.getScreenWidth() <= CommonUtils.dpToPx(720)) {
            bottomHeight = CommonUtils.dpToPx(50);
        } else {
            bottomHeight = CommonUtils.dpToPx(90);
        }

        // The band reduces the vertical room only when the subscription flag is off; with it on,
        // offsetHeight is 0.
        if (AppPreferences.getInstance().isSubscriptionEnabled()) {
            offsetHeight = 0;
        } else {
            offsetHeight = bottomHeight;
        }
        drawMatrix.reset();
        // Centers the scaled bitmap horizontally: with canvasSize 1080 and minScale 0.8, offsetX =
        // (1080 - 864) / 2 = 108.
        offsetX = ((canvasSize - canvasSize * minScale) / 2);
        // Centers the unscaled canvas height in the screen height minus 182 dp and the band, then
        // shifts it 60 dp down.
        offsetY = ((CommonUtils.getScreenHeight() - CommonUtils.dpToPx(182) - canvasSize - offsetHeight) / 2)+ CommonUtils.dpToPx(60);
        // A screen-width square at the starting offset; clampMatrix later keeps the zoomed bitmap
        // covering it.
        contentRect = new RectF(offsetX, offsetY,offsetX + CommonUtils.getScreenWidth(), offsetY + CommonUtils.getScreenWidth());
        drawMatrix.postScale(minScale, minScale);
        drawMatrix.postTranslate(offsetX, offsetY);
    }


    /**
     * 在控件中显示图片内容
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawMatrix != null && bitmap != null) {
            // Draws the offscreen bitmap through drawMatrix with no paint, so zoom and pan change
            // only the matrix and never the bitmap.
            canvas.drawBitmap(bitmap, drawMatrix, null);
        }
    }



    private float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // values[0] is the matrix's x scale entry; it equals the zoom factor only while the matrix
        // holds no rotation or skew.
        return values[0];
    }


    public void saveUserPage() {
        try {

            // Each saved cell is half of its share of the screen width less 30 dp, in whole
            // pixels: 1080 px, 3 px per dp and 30 columns give (1080 - 90) / 30 / 2 = 16, so a
            // 30x30 grid saves as 480x480.
            int cellPixels = (CommonUtils.getScreenWidth()-CommonUtils.dpToPx(30))/gridWidth/2;

            Bitmap result = Bitmap.createBitmap(gridWidth*cellPixels, gridHeight*cellPixels, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            //遍历所有数据格

            for (int j = 0; j < gridWidth; j++) {
                for (int k = 0; k < gridHeight; k++) {
                    // Painted cells keep their draw color, unpainted ones get the gray hint at
                    // alpha 240. Every index column + row * gridWidth must be in colorBeanMap; a
                    // missing one throws and the outer catch ends the save.
                    if (colorBeanMap.get(j + k * gridWidth).getDrawColor() != 0) {
                        paint.setColor(colorBeanMap.get(j + k * gridWidth).getDrawColor());
                    } else {
                        paint.setColor(colorBeanMap.get(j + k * gridWidth).getGrayColor());
                        paint.setAlpha(240);
                    }
                    canvas.drawRect(j * cellPixels, k * cellPixels, j * cellPixels + cellPixels, k * cellPixels + cellPixels, paint);
                }
            }
            // The bitmap is recycled right after saveBitmapToFile, so that call has to be done
            // with it before returning.
            BitmapUtils.saveBitmapToFile(activity, bitmapFileName + "finish", result);
            if (result != null && result != bitmap && !result.isRecycled()) {
                result.recycle();
            }
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // key为色块索引，value为绘制颜色
            HashMap<Integer, Integer> hashMap = new HashMap<>();
            // The JSON record maps each cell index to its current draw color, 0 for unpainted
            // cells; as JSON object keys, the integer indices are written as strings.
            for (int i = 0; i < colorBeans.size(); i++) {
                hashMap.put(colorBeans.get(i).getIndex(),colorBeans.get(i).getDrawColor());
            }

            String value = objectMapper.writeValueAsString(hashMap);
            boolean isLogin = SandBoxDemoApplication.getInstance().isLoggedIn();
            String name = SandBoxDemoApplication.getInstance().getEmail();
            String sessionToken = SandBoxDemoApplication.getInstance().getSessionToken();

            // A null session token is passed on and stored as an empty string.
            if (sessionToken == null){
                sessionToken = "";
            }

            activity.updateUserInfo(sessionToken,name);
            String clickSquare = objectMapper.writeValueAsString(clickSquareList);
            // The first UserColorProperty argument is false when bitmapFileName contains "or8" and
            // true otherwise; all other arguments match. Any exception in this method is
            // swallowed, so a failure after the file write leaves the file without a database row.
            if (bitmapFileName.contains("or8")) {
                GreenDaoUtils.insertUserPage(new UserColorProperty(false, bitmapFileName + "finish", value,isLogin,name,sessionToken,clickSquare));
            } else {
                GreenDaoUtils.insertUserPage(new UserColorProperty(true, bitmapFileName + "finish", value,isLogin,name,sessionToken,clickSquare));
            }
        }catch (Exception e){

        }



    }

    /**
     * 对图案中的某一色块进行填色
     * @param cellIndex
     */
    public void onCellClicked(int cellIndex) {

        //擦除
        if (clearColor) {
            // Eraser: the cell is whitened and, if it is numbered, gets its gray hint back. This
            // branch assumes cellIndex is a key of colorBeanMap. Only the canvas changes here; the
            // caller sets ColorBean colors and invalidates.
            if (colorBeanMap.get(cellIndex).getColorNum() != 0) {
                clearCell(colorBeanMap.get(cellIndex));

                drawGray(colorBeanMap.get(cellIndex));
            } else {
                clearCell(colorBeanMap.get(cellIndex));
            }
        }
        //填色
        else {
            //检查色块
            if (colorBeanMap.get(cellIndex) != null) {
                // A tap on a cell of the selected number that holds a color is appended to the
                // fill order; tapping it again appends the index again, and the video replays
                // every entry.
                if (clickNum == colorBeanMap.get(cellIndex).getColorNum()) {
                    if (colorBeanMap.get(cellIndex).getDrawColor()!= 0) {
                        clickSquareList.add(cellIndex);
                    }
                }
                // Reads the draw color the bean holds at call time: white on a numbered cell
                // brings back its gray hint, and anything else goes to drawColor, which ignores 0.
                if (colorBeanMap.get(cellIndex).getDrawColor()== Color.WHITE && colorBeanMap.get(cellIndex).getColorNum()!= 0) {
                     clearCell(colorBeanMap.get(cellIndex));
                     drawGray(colorBeanMap.get(cellIndex));
                } else {
                    drawColor(colorBeanMap.get(cellIndex));
                }
            }
        }

    }

    private int frameCount;

    /**
     * 清空色块的颜色
     * @param colorBean
     */
    private void clearCell(ColorBean colorBean) {
        // Whitens only this cell's rectangle on the offscreen bitmap; nothing is invalidated here.
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        drawCanvas.drawRect(colorBean.getColorRect(), whitePaint);
    }

    /**
     * 为新选中的色块设置颜色
     * @param newColor
     */
    public void setNewColor(int newColor) {
        this.newColor = newColor;
    }

    public void setClearColor(boolean clearColor) {
        this.clearColor = clearColor;
    }

    public int getClickNum() {
        return clickNum;
    }

    public void setClickNum(int clickNum) {
        this.clickNum = clickNum;
    }

    public void zoomAt(float scale, float x, float y) {
        // Scales around the focus point (x, y) in view coordinates, then shifts back any gap
        // clampMatrix finds before redrawing.
        drawMatrix.postScale(scale, scale, x, y);
        clampMatrix();
        invalidate();
    }

    public void pan(float dx, float dy) {
        // Moves by the drag distance, bounded the same way as zoomAt.
        drawMatrix.postTranslate(dx, dy);
        clampMatrix();
        invalidate();
    }

    public void setDrawMatrix(Matrix drawMatrix) {
        // Replaces the matrix object itself; initLayout and updateMatrix later reset and rebuild
        // whichever matrix is held.
        this.drawMatrix = drawMatrix;
    }


    public void setWidth(int gridWidth) {
        this.gridWidth = gridWidth;
        // The video frame is 400 units wide, so a grid of 40 gives cells of 10.0 and a grid of 30
        // cells of about 13.33. This call also rebuilds the logo list and an identity logoMatrix,
        // which draws logos at the frame origin.
        cellSize = 400f / gridWidth;
        logoSize = 400;
        logoHeight = 400;
        logoMatrix = new Matrix();
        logoNames = new ArrayList<>();
        logoBitmaps = new ArrayList<>();
        cellRects = new SparseArray<>();

        logoNames.add("logomovie1");
        logoNames.add("logomovie2");
        logoNames.add("logomovie3");
        logoNames.add("logomovie4");
        logoNames.add("logomovie5");
        logoNames.add("logomovie6");
        logoNames.add("logomovie7");
        logoNames.add("logomovie8");
        logoNames.add("logomovie9");
        logoNames.add("logomovie10");


        // Each named resource is decoded and forced to 400x400: wider images are scaled down with
        // createScaledBitmap, narrower ones scaled up through a matrix. Resources that fail to
        // decode are skipped, so the list can hold fewer than ten bitmaps.
        for (int i = 0; i < logoNames.size(); i++) {

            Bitmap logoTempBitmap = BitmapUtils.decodeResourceScaled(activity, logoNames.get(i), logoSize);
            if (logoTempBitmap != null) {
                Bitmap resized = null;
                if (logoTempBitmap.getWidth() > logoSize) {
                    resized = Bitmap.createScaledBitmap(logoTempBitmap, logoSize, logoHeight, true);
                } else {
                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.postScale((float) logoSize / logoTempBitmap.getWidth(), logoHeight / (float) logoTempBitmap.getHeight());
                    resized = Bitmap.createBitmap(logoTempBitmap, 0, 0, logoTempBitmap.getWidth(), logoTempBitmap.getHeight(), scaleMatrix, true);

                }
                logoBitmaps.add(resized);

            }
        }
    }

    public void setHeight(int gridHeight) {
        this.gridHeight = gridHeight;
    }

    public void setSquareSize(int squareSize) {
        this.squareSize = squareSize;
    }


    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setClickSquareList(ArrayList<Integer> clickSquareList) {
        this.clickSquareList = clickSquareList;
    }

    public void setBitmapFileName(String bitmapFileName) {
        this.bitmapFileName = bitmapFileName;
    }

    public void setmColorBeanHashMap(HashMap<Integer, ColorBean> mColorBeanHashMap) {
        this.colorBeanMap = mColorBeanHashMap;
    }

    public void setmColorBeanArrayList(ArrayList<ColorBean> mColorBeanArrayList) {
        this.colorBeans = mColorBeanArrayList;
    }

    public void setColorMapSparseIntArray(SparseIntArray colorMapSparseIntArray) {
        this.colorMap = colorMapSparseIntArray;
    }

    public void redraw() {
        // Clears all painted cells from the bitmap and resets the matrix to its starting layout,
        // dropping any zoom or pan; drawCanvas must exist.
        drawCanvas.drawColor(Color.WHITE);
        initLayout();
        invalidate();
    }

    public void setDrawGrayBackground(boolean drawGrayBackground) {
        this.drawGrayBackground = drawGrayBackground;
    }


    public void startAnimation() {
        // All counters are reset so each export starts again from the opening phase of drawFrame.
        frameCount = 0;
        revealStep = 1;
        gifFrameRepeat = 0;
        gifFrameIndex = 0;
        animIndex = 0;
        loopCount = 0;
        gifIndex = 0;
        revealCount = 0;
        logoIndex = 0;
        logoRepeat = 0;
        logoLoops = 0;

        // GIF frames are used only when both gif and finish are set. Names starting with "._" are
        // skipped. Frames play in name order.
        if (gif&&finish) {
            gifFiles = new ArrayList<>();

            File gifFolder = new File(activity.getCacheDir().getAbsolutePath() + "/" + gifFileName);
            // A missing, non-directory or empty folder leaves gifFiles empty, and drawFrame then
            // goes straight from the hold phase to the logos.
            if (!gifFolder.exists() || !gifFolder.isDirectory() || gifFolder.listFiles() == null || gifFolder.listFiles().length <= 0) {

            } else {

                File[] files = gifFolder.listFiles();
                Arrays.sort(files);
                gifBitmapCache=new HashMap<Integer, SoftReference<Bitmap>>();
                // Both caches are replaced on every start, so frames rendered for an earlier
                // export are not reused.
                fileBitmapCache=new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();

                for (int i = 0; i < files.length; i++) {
                    if (!files[i].getName().startsWith("._")) {
                        gifFiles.add(files[i]);
                    }
                }

                // The preloader runs alongside the render thread; frames it has not reached yet
                // are rendered by drawFrame itself.
                new Thread(new BitmapPreloader()).start();

            }

        }
        // The rectangles are built only on the first start after setWidth; later starts keep them,
        // so a new grid size needs setWidth again.
        if(cellRects!=null&&cellRects.size()<=0){
            for (int i = 0; i < gridWidth; i++) {
                for (int j = 0; j < gridHeight; j++) {
                    cellRects.put(i + j * gridWidth, new RectF(i * cellSize, j * cellSize, i * cellSize + cellSize, j * cellSize + cellSize));
                }
            }
        }


        // A new render thread is made on each call; it reads clickSquareList, colorBeanMap and the
        // counters above on its own thread.
        renderThread = new VideoRenderThread();
        renderThread.start();

    }

    /**
     * Renders every frame file, in gifFiles order, into fileBitmapCache, using cellSize truncated
     * to whole pixels (13.33 becomes 13).
     */
    class BitmapPreloader implements Runnable {

        @Override
        public void run() {
            for (int i = 0; i < gifFiles.size(); i++) {
                SoftReference<Bitmap> bitmapSoftReference=new SoftReference<>(GifExporter.renderPixelGrid(GifExporter.readColorCodes(gifFiles.get(i)), gridWidth, (int)cellSize));
                fileBitmapCache.put(i,bitmapSoftReference);
            }
        }
    }

    public void pauseAnimation() {

    }

    public void release() {
        Log.d("pxv==release","release");
        try {
            // Recycles the view bitmap and drops drawCanvas, then the logos, both frame caches and
            // the album bitmap. An exception at any step, for example logoBitmaps still null when
            // setWidth never ran, is logged and skips the remaining steps, including clearing
            // activity.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                drawCanvas.drawColor(Color.WHITE);
                drawCanvas = null;
            }
            for (int i = 0; i < logoBitmaps.size(); i++) {
                if (logoBitmaps.get(i) != null && !logoBitmaps.get(i).isRecycled()) {
                    logoBitmaps.get(i).recycle();
                }
            }
            if (fileBitmapCache != null && fileBitmapCache.size() > 0) {
                // Keys run from 0 to size - 1, matching the positions used when the caches were
                // filled.
                for (int i = 0; i < fileBitmapCache.size(); i++) {
                    if (fileBitmapCache.get(i) != null&&fileBitmapCache.get(i).get() != null && !fileBitmapCache.get(i).get().isRecycled()) {
                        fileBitmapCache.get(i).get().recycle();
                    }
                }
            }

            if (gifBitmapCache != null && gifBitmapCache.size() > 0) {
                for (int i = 0; i < gifBitmapCache.size(); i++) {
                    if (gifBitmapCache.get(i) != null&&gifBitmapCache.get(i).get() != null && !gifBitmapCache.get(i).get().isRecycled()) {
                        gifBitmapCache.get(i).get().recycle();
                    }
                }
            }

            if (albumBitmap != null && !albumBitmap.isRecycled()) {
                albumBitmap.recycle();
            }
            // With activity null, the encoder callbacks no longer reach the screen.
            activity = null;
        }catch (Exception e){
            Log.d("pxv==recycler",e.getMessage());
        }
    }

    /**
     * 将所有色块填充为原色
     */
    public void resetColors(){
        // Sets every cell to its original color, appends each numbered cell to clickSquareList on
        // top of any existing entries, and paints it; every grid index must be in colorBeanMap.
        for (int i = 0; i < gridWidth; i++) {
            for (int j = 0; j < gridHeight; j++) {
                int cellIndex = i + j * gridWidth;
                colorBeanMap.get(cellIndex).setDrawColor(colorBeanMap.get(cellIndex).getOriginalColor());
                if(colorBeanMap.get(cellIndex).getColorNum()!=0){
                    clickSquareList.add(cellIndex);
                }

                drawColor(colorBeanMap.get(cellIndex));
            }
        }
        invalidate();
    }


    /**
     * Plays the fill order on the view's own bitmap, one cell per run; afterwards it loops the
     * frame files when gif and finish are set, or cancels itself.
     */
    class AnimationTask extends TimerTask {

        /**
         * Counts three extra runs on the first frame file; once it reaches 3 every run advances
         * gifIndex, so only that first frame is held for four runs.
         */
        int step = 0;
        public AnimationTask() {

            animIndex = 0;
            gifIndex = 0;


        }

        @Override
        public void run() {

            if (animIndex <= clickSquareList.size() - 1) {
                int index = clickSquareList.get(animIndex);
                colorPaint.setColor(colorBeanMap.get(index).getDrawColor());

                if (drawCanvas != null) {
                    drawCanvas.drawRect(colorBeanMap.get(index).getColorRect(), colorPaint);
                } else {

                    if (bitmap != null) {
                        drawCanvas = new Canvas(bitmap);
                    } else {
                        bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.RGB_565);
                        drawCanvas = new Canvas(bitmap);
                    }
                }
                postInvalidate();
                animIndex++;
            }
            else {
                if (gif && finish) {
                    if (gifIndex < gifFiles.size()) {
                        Bitmap tempBitmap = null;
                        if(gifBitmapCache.get(gifIndex)!=null&&gifBitmapCache.get(gifIndex).get()!=null){
                            tempBitmap = gifBitmapCache.get(gifIndex).get();
                        }else{
                            // This path renders at squareSize, while the video uses cellSize.
                            tempBitmap = GifExporter.renderPixelGrid(GifExporter.readColorCodes(gifFiles.get(gifIndex)), gridWidth, (int) squareSize);
                            gifBitmapCache.put(gifIndex, new SoftReference<Bitmap>(tempBitmap));
                        }
                        if (drawCanvas != null) {
                            drawCanvas.drawColor(Color.WHITE);
                            if (tempBitmap != null) {

                                drawCanvas.drawBitmap(tempBitmap, 0, 0, null);
                            } else {
                                // A null render leaves the frame white and is rendered again into
                                // the cache for the next pass.
                                gifBitmapCache.put(gifIndex, new SoftReference<Bitmap>(GifExporter.renderPixelGrid(GifExporter.readColorCodes(gifFiles.get(gifIndex)), gridWidth, (int) squareSize)));
                            }
                            if(step==3){
                                gifIndex++;
                            }else{
                                step++;
                            }
                            postInvalidate();
                        }


                    } else {
                        // Past the last file the index wraps to 0; this branch never cancels the
                        // task, so the frames keep looping.
                        gifIndex = 0;
                    }
                } else {
                    try {
                        cancel();
                    } catch (Exception e) {

                    }

                }
            }

        }
    }

    /**
     * Builds the encoder, sizes the video from the fill order and the frame files, and starts
     * encoding; the listener's drawFrame paints each frame onto the canvas it is given, walking
     * through five phases kept in the fields above.
     */
    class VideoRenderThread extends Thread {


        @Override
        public void run() {
            // The MP4 goes to Constants.SANDBOX_FOLDER under the external storage root, named
            // after bitmapFileName.
            String videoFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+ Constants.SANDBOX_FOLDER;
            File targetFile = new File(videoFolder, bitmapFileName + ".mp4");

            videoEncoder = new VideoEncoder(new FrameListener() {
                @Override
                public void onFinished() {
                    // Both success and error report the end of the export to the screen, and only
                    // while release has not cleared activity.
                    if (activity != null) {
                        activity.onVideoExportEnd();
                    }
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onError(String error) {
                    // On error the partial file is deleted, but only while activity is still set.
                    Log.d("pxv==video", "error" + error);
                    if (activity != null) {
                        activity.onVideoExportEnd();
                        if (targetFile != null) {
                            targetFile.delete();
                        }

                    }
                }

                @Override
                public void drawFrame(Canvas canvas) {

                    // 开头展示当前作品
                    if (frameCount < 50) {

                        // Phase 1, frames 0 to 49: the artwork as it stands, with gray hints
                        // optionally underneath, drawn from colorBeanMap in 400-unit cells.
                        canvas.drawColor(Color.WHITE);
                        if (drawGrayBackground) {
                            drawGrayCells(canvas);
                        }

                        for (int i = 0; i < gridWidth; i++) {
                            for (int j = 0; j < gridHeight; j++) {
                                ColorBean colorBean = colorBeanMap.get(i + j * gridWidth);
                                if (colorBean != null && colorBean.getDrawColor() != Color.WHITE && colorBean.getDrawColor() != 0) {

                                    cellPaint.setColor(colorBean.getDrawColor());
                                    canvas.drawRect(i * cellSize, j * cellSize, i * cellSize + cellSize, j * cellSize + cellSize, cellPaint);
                                }
                            }
                        }
                        frameCount++;
                    }
                    // 按填色顺序逐步显示色块
                    else if (revealCount <= clickSquareList.size()) {
                        // Phase 2: each frame shows the first revealCount entries of
                        // clickSquareList in order, later entries painting over earlier ones for
                        // the same cell. With revealStep 6 and 3000 entries, revealCount takes the
                        // values 0, 6, ..., 3000, which is 501 frames.
                        canvas.drawColor(Color.WHITE);
                        if (drawGrayBackground) {
                            drawGrayCells(canvas);
                        }

                        for (int i = 0; i < revealCount; i++) {
                            cellPaint.setColor(colorBeanMap.get(clickSquareList.get(i)).getDrawColor());
                            canvas.drawRect(cellRects.get(clickSquareList.get(i)), cellPaint);

                        }


                        revealCount+=revealStep;


                    }  // 填色完成后保持完整画面
                    else if (revealCount < clickSquareList.size() + 36) {
                        // Phase 3: the full fill order is held while revealCount climbs by one up
                        // to size + 36, at most 35 frames. This and every later phase sets the
                        // frame duration to 27777, roughly 1,000,000 / 36.
                        canvas.drawColor(Color.WHITE);
                        if (drawGrayBackground) {
                            drawGrayCells(canvas);
                        }
                        if(videoEncoder!=null){
                            videoEncoder.setFrameDurationUs(27777);
                        }
                        for (int i = 0; i < clickSquareList.size(); i++) {
                            cellPaint.setColor(colorBeanMap.get(clickSquareList.get(i)).getDrawColor());

                            canvas.drawRect(cellRects.get(clickSquareList.get(i)), cellPaint);
                        }

                            revealCount+=1;


                    }

                    // 循环播放gif帧，最多4轮，之后展示logo
                    else {
                        // Phase 4, when frame files exist: the files are shown in order, and the
                        // logos follow in phase 5.
                        if (gifFiles != null && gifFiles.size() > 0) {
                            if(videoEncoder!=null){
                                videoEncoder.setFrameDurationUs(27777);
                            }

                            canvas.drawColor(Color.WHITE);

                            if (gifFrameIndex < gifFiles.size() && loopCount < 4) {

                                Bitmap tempBitmap = null;
                                if (fileBitmapCache.get(gifFrameIndex) != null && fileBitmapCache.get(gifFrameIndex).get() != null) {
                                    tempBitmap = fileBitmapCache.get(gifFrameIndex).get();
                                } else {
                                    tempBitmap = GifExporter.renderPixelGrid(GifExporter.readColorCodes(gifFiles.get(gifFrameIndex)), gridWidth, (int) cellSize);

                                    fileBitmapCache.put(gifFrameIndex, new SoftReference<Bitmap>(tempBitmap));
                                }
                                canvas.drawBitmap(tempBitmap, 0, 0, null);
                                //当前帧展示4次,再展示下一帧

                                if (gifFrameRepeat == 3) {
                                    // gifFrameRepeat cycles 0 to 3, so each frame file fills four
                                    // video frames before gifFrameIndex advances.
                                    gifFrameRepeat = 0;
                                    gifFrameIndex++;
                                } else {
                                    gifFrameRepeat++;
                                }

                            } else if (loopCount < 4) {
                                // After the last file the sequence restarts, at most four times;
                                // the restart frame draws file 0 once and moves on, so in restarts
                                // file 0 gets one frame and the others four.
                                loopCount++;
                                gifFrameIndex = 0;

                                Bitmap tempBitmap = null;
                                if (fileBitmapCache.get(gifFrameIndex) != null && fileBitmapCache.get(gifFrameIndex).get()!= null) {
                                    tempBitmap = fileBitmapCache.get(gifFrameIndex).get();
                                } else {
                                    tempBitmap = GifExporter.renderPixelGrid(GifExporter.readColorCodes(gifFiles.get(gifFrameIndex)), gridWidth, (int) cellSize);
                                    fileBitmapCache.put(gifFrameIndex,new SoftReference<Bitmap>( tempBitmap));
                                }
                                canvas.drawBitmap(tempBitmap, 0, 0, null);

                                gifFrameIndex++;
                            } else if (logoLoops < 8) {
                                // Phase 5 opens with the first logo bitmap for eight frames and
                                // sets logoIndex to 1 for the cycle that follows.
                                logoLoops++;
                                logoIndex = 1;
                                canvas.drawColor(Color.WHITE);
                                if(videoEncoder!=null){
                                    videoEncoder.setFrameDurationUs(27777);
                                }

                                // If logoBitmaps is empty, the first logo resource is decoded and
                                // resized on every frame without being kept.
                                if (logoBitmaps.size() > 0) {

                                    canvas.drawBitmap(logoBitmaps.get(0), logoMatrix, null);
                                } else {
                                    Bitmap logoTempBitmap = BitmapUtils.decodeResourceScaled(activity, logoNames.get(0), logoSize);
                                    if (logoTempBitmap != null) {
                                        Bitmap resized = null;
                                        if (logoTempBitmap.getWidth() > logoSize) {
                                            resized = Bitmap.createScaledBitmap(logoTempBitmap, logoSize, logoHeight, true);
                                        } else {
                                            Matrix scaleMatrix = new Matrix();
                                            scaleMatrix.postScale((float) logoSize / logoTempBitmap.getWidth(), logoHeight / (float) logoTempBitmap.getHeight());
                                            resized = Bitmap.createBitmap(logoTempBitmap, 0, 0, logoTempBitmap.getWidth(), logoTempBitmap.getHeight(), scaleMatrix, true);

                                        }

                                        // This draws with the field logoMatrix; scaleMatrix
                                        // above only served to build resized.
                                        canvas.drawBitmap(resized, logoMatrix, null);

                                    }
                                }
                            } else {
                                canvas.drawColor(Color.WHITE);
                                if(videoEncoder!=null){
                                    videoEncoder.setFrameDurationUs(27777);
                                }

                                if (logoBitmaps.size() > 0) {
                                    // Logos from position 1 up to the one before the last each
                                    // fill three frames (logoRepeat 0 to 2); after that, the entry
                                    // at position 4 is drawn for every remaining frame.
                                    if (logoIndex < logoBitmaps.size() - 1) {
                                        canvas.drawBitmap(logoBitmaps.get(logoIndex), logoMatrix, null);
                                        if (logoRepeat == 2) {
                                            logoRepeat = 0;
                                            logoIndex++;
                                        } else {
                                            logoRepeat++;
                                        }
                                    } else {
                                        canvas.drawBitmap(logoBitmaps.get(4), logoMatrix, null);
                                    }
                                } else {
                                    // With no logos cached, the logo at logoIndex is decoded and
                                    // added, so from the next frame on the list is non-empty and
                                    // the branch above takes over.
                                    Bitmap logoTempBitmap = BitmapUtils.decodeResourceScaled(activity, logoNames.get(logoIndex), logoSize);
                                    if (logoTempBitmap != null) {
                                        Bitmap resized = null;
                                        if (logoTempBitmap.getWidth() > logoSize) {
                                            resized = Bitmap.createScaledBitmap(logoTempBitmap, logoSize, logoHeight, true);
                                        } else {
                                            Matrix scaleMatrix = new Matrix();
                                            scaleMatrix.postScale((float) logoSize / logoTempBitmap.getWidth(), logoHeight / (float) logoTempBitmap.getHeight());
                                            resized = Bitmap.createBitmap(logoTempBitmap, 0, 0, logoTempBitmap.getWidth(), logoTempBitmap.getHeight(), scaleMatrix, true);

                                        }
                                        logoBitmaps.add(resized);
                                        canvas.drawBitmap(resized, logoMatrix, null);

                                    }
                                }
                            }
                        } else if (logoLoops < 8) {
                            // Without frame files, phase 4 is skipped and the logo phase runs as
                            // in the branch above.
                            logoLoops++;
                            logoIndex = 1;
                            canvas.drawColor(Color.WHITE);
                            if(videoEncoder!=null){
                                videoEncoder.setFrameDurationUs(27777);
                            }

                            if (logoBitmaps.size() > 0) {

                                canvas.drawBitmap(logoBitmaps.get(0), logoMatrix, null);
                            } else {
                                Bitmap logoTempBitmap = BitmapUtils.decodeResourceScaled(activity, logoNames.get(0), logoSize);
                                if (logoTempBitmap != null) {
                                    Bitmap resized = null;
                                    if (logoTempBitmap.getWidth() > logoSize) {
                                        resized = Bitmap.createScaledBitmap(logoTempBitmap, logoSize, logoHeight, true);
                                    } else {
                                        Matrix scaleMatrix = new Matrix();
                                        scaleMatrix.postScale((float) logoSize / logoTempBitmap.getWidth(), logoHeight / (float) logoTempBitmap.getHeight());
                                        resized = Bitmap.createBitmap(logoTempBitmap, 0, 0, logoTempBitmap.getWidth(), logoTempBitmap.getHeight(), scaleMatrix, true);

                                    }
                                    canvas.drawBitmap(resized, logoMatrix, null);

                                }
                            }
                        } else {
                            canvas.drawColor(Color.WHITE);
                            if(videoEncoder!=null){
                                videoEncoder.setFrameDurationUs(27777);
                            }

                            if (logoBitmaps.size() > 0) {
                                if (logoIndex < logoBitmaps.size() - 1) {
                                    canvas.drawBitmap(logoBitmaps.get(logoIndex), logoMatrix, null);
                                    if (logoRepeat == 2) {
                                        logoRepeat = 0;
                                        logoIndex++;
                                    } else {
                                        logoRepeat++;
                                    }
                                } else {
                                    canvas.drawBitmap(logoBitmaps.get(4), logoMatrix, null);
                                }
                            } else {
                                Bitmap logoTempBitmap = BitmapUtils.decodeResourceScaled(activity, logoNames.get(logoIndex), logoSize);
                                if (logoTempBitmap != null) {
                                    Bitmap resized = null;
                                    if (logoTempBitmap.getWidth() > logoSize) {
                                        resized = Bitmap.createScaledBitmap(logoTempBitmap, logoSize, logoHeight, true);
                                    } else {
                                        Matrix scaleMatrix = new Matrix();
                                        scaleMatrix.postScale((float) logoSize / logoTempBitmap.getWidth(), logoHeight / (float) logoTempBitmap.getHeight());
                                        resized = Bitmap.createBitmap(logoTempBitmap, 0, 0, logoTempBitmap.getWidth(), logoTempBitmap.getHeight(), scaleMatrix, true);

                                    }
                                    logoBitmaps.add(resized);
                                    canvas.drawBitmap(resized, logoMatrix, null);

                                }
                            }
                        }
                    }
                }
            }, 2);

            if (targetFile.exists()) {
                // An earlier export with the same name is removed before encoding.
                targetFile.delete();
            }

            // The rate is 36, the same divisor the time formula below uses.
            videoEncoder.setFrameRate(36);

            float time;

            if (gifFiles != null && gifFiles.size()>0) {
                // The length counts one unit per fill entry plus 12 per frame file, divided by 36
                // in integer arithmetic, plus 5: 720 entries and 10 files give (720 + 120) / 36 +
                // 5 = 23 + 5 = 28.
                time = (clickSquareList.size()+12*gifFiles.size())/36+5;
            } else {
                time = clickSquareList.size()/36+5;
            }
            // 总帧数超过2000时，每帧多显示几个色块
            if(36*time>2000){
                // Once 36 * time exceeds 2000, more cells are revealed per frame and time is
                // recomputed: 3000 entries without files give time 88, 36 * 88 = 3168, revealStep
                // = (int) (3168 / 2000 * 4) = 6, and the new time is 3000 / 6 / 36 + 5 = 18.
                revealStep =(int)( 36*time/2000*4);
               if (gifFiles != null && gifFiles.size()>0) {
                time = (clickSquareList.size()/revealStep+12*gifFiles.size())/36+5;
                } else {
                    time = clickSquareList.size()/revealStep/36+5;
                }
            }


            // Under 500 entries the frame duration starts at 13888, about half of 27777, and
            // applies until the hold phase sets it again.
            if(clickSquareList.size()<500){
                if(videoEncoder!=null){
                    videoEncoder.setFrameDurationUs(13888);
                }
            }

            // Encodes a 400x400 video, the size that cellRects, cellSize and the 400x400 logos are
            // built for.
            videoEncoder.encode(time, 400, 400, targetFile.getAbsolutePath());
        }
    }



    /**
     * Draws every gray hint in 400-unit video cells with the same rule as drawGray: white (-1) and
     * 0 are skipped, others are drawn at alpha 120.
     */
    public void drawGrayCells(Canvas canvas) {

        for (int j = 0; j < gridWidth; j++) {
            for (int k = 0; k < gridHeight; k++) {
                ColorBean colorBean = colorBeanMap.get(j + k * gridWidth);
                if (colorBean != null && colorBean.getGrayColor() != -1 && colorBean.getGrayColor() != 0) {
                    cellPaint.setColor(colorBean.getGrayColor());
                    cellPaint.setAlpha(120);
                    canvas.drawRect(j * cellSize, k * cellSize, j * cellSize + cellSize, k * cellSize + cellSize, cellPaint);
                }
            }

        }
    }



    /**
     * Maps the screen-width square through drawMatrix and, where an edge has moved inside
     * contentRect, translates it back so no gap shows; the scale itself is not limited.
     */
    private void clampMatrix() {

        float tx = 0, ty = 0;
        if(contentRect==null){
            contentRect = new RectF(offsetX, offsetY, offsetX + CommonUtils.getScreenWidth(), offsetY + CommonUtils.getScreenWidth());
        }
        RectF mappedRect = getMappedRect(drawMatrix);

        // A top of 350 against a content top of 300 gives ty = -50, moving the bitmap up. When
        // both vertical gaps occur, the bottom check overrides the top one, and the right check
        // likewise overrides the left.
        if (mappedRect.top > contentRect.top) {
            ty = -(mappedRect.top - contentRect.top);
        }
        if (mappedRect.bottom < contentRect.bottom) {
            ty = contentRect.bottom - mappedRect.bottom;
        }
        if (mappedRect.left > contentRect.left) {

            tx = -(mappedRect.left - contentRect.left);
        }
        if (mappedRect.right < contentRect.right) {
            tx = contentRect.right - mappedRect.right;
        }
        drawMatrix.postTranslate(tx, ty);
    }



    /**
     * Uses the screen width for both sides because the bitmap is a square of canvasSize, which
     * equals it.
     */
    private RectF getMappedRect(Matrix matrix) {
        RectF rectF = new RectF();
        rectF.set(0, 0, CommonUtils.getScreenWidth(), CommonUtils.getScreenWidth());
        matrix.mapRect(rectF);
        return rectF;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }


    private String bitmapFileName;
    /**
     * Cell indices in the order they were filled, repeats included; held by reference from
     * setClickSquareList, and both read and appended to here.
     */
    private ArrayList<Integer> clickSquareList;
    private SparseIntArray colorMap;
    /**
     * Cells keyed column + row * gridWidth; saveUserPage and resetColors read every key without a
     * null check.
     */
    private HashMap<Integer, ColorBean> colorBeanMap;
    private ArrayList<ColorBean> colorBeans;
    private int gridHeight;
    private int gridWidth;

    /**
     * total counts numbered cells, and finish counts the numbered cells whose draw color equals
     * their original. The percentage rounds up to the next ten: 0 gives "10%" and 45 gives "50%".
     * "0%" is returned only when no cell is numbered.
     */
    public String getPaintCompletion() {
        float progress=0;
        int total=0;
        int finish=0;
        // Null beans and cells with colorNum 0 count toward neither total.
        if(colorBeans!=null&&colorBeans.size()>0){
            for (int i = 0; i < colorBeans.size(); i++) {
                ColorBean colorBean = colorBeans.get(i);
                if(colorBean!=null){
                    if(colorBean.getColorNum()!=0){
                        total++;
                    }
                    if(colorBean.getColorNum()!=0&&colorBean.getDrawColor()==colorBean.getOriginalColor()){
                        finish++;
                    }
                }
            }
        }


        if (total <= 0) {
            return "0%";
        }
        // 7 of 20 numbered cells matching gives 35.0, reported as "40%".
        progress = (float) finish / total * 100;

        if(progress<=10){
            return "10%";
        }else if(progress<=20){
            return "20%";
        }else if(progress<=30){
            return "30%";
        }else if(progress<=40){
            return "40%";
        }else if(progress<=50){
            return "50%";
        }else if(progress<=60){
            return "60%";
        }else if(progress<=70){
            return "70%";
        }else if(progress<=80){
            return "80%";
        }else if(progress<=90){
            return "90%";
        }else{
            return "100%";
        }


    }

    public Bitmap getAlbumBitmap() {
        // A new screen-width square is made on each call and kept in albumBitmap, which release
        // recycles, so the returned bitmap is unusable after release.
        albumBitmap = Bitmap.createBitmap(CommonUtils.getScreenWidth(), CommonUtils.getScreenWidth(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(albumBitmap);
        canvas.drawColor(Color.WHITE);
        // Only cells in clickSquareList are drawn, in fill order and with the same rectangles as
        // the on-screen bitmap; cells never tapped stay white.
        for (int i = 0; i < clickSquareList.size(); i++) {
            ColorBean colorBean = colorBeanMap.get(clickSquareList.get(i));
            if (colorBean != null) {
                colorPaint.setColor(colorBean.getDrawColor());
                canvas.drawRect(colorBean.getColorRect(), colorPaint);
            }
        }
        return albumBitmap;
    }

    public ArrayList<Integer> getClickSquareList() {
        return clickSquareList;
    }

}
