/*
 * Draws a zoomable colour-by-number grid and turns taps, drags and pinches into painting and view
 * changes. One Matrix holds the view state: scale at value index 0 and 4, translation at index 2
 * and 5. Touch handling, the zoom buttons and a background zoom thread all post changes to it,
 * then recompute squareSize as baseSquareSize times the scale and clamp the picture so it keeps
 * covering its layout bounds. Cells are ColorBean objects keyed by row * columns + col, and a cell
 * counts as filled when its drawColor equals its originalColor. Filled counts per colour number
 * are compared with totals from the ColorBlockBean list, and progress, wrong taps and completion
 * are reported to the hosting EditActivity. The grid-size, square-size, min-scale and data setters
 * must run before computeLayout and refreshState, which read them.
 */
package com.evdalio.pixelart.colorbynumber.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evdalio.pixelart.colorbynumber.bean.ColorBean;
import com.evdalio.pixelart.colorbynumber.bean.ColorBlockBean;
import com.evdalio.pixelart.colorbynumber.pug.EditActivity;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The context passed to any constructor must be an EditActivity, because it is cast and kept for
 * callbacks, and its assets supply the number font.
 */
public class NumView extends ImageView {
    private Paint       blackFillPaint;
    private Paint       fillPaint;
    private Paint       clearPaint;
    private Paint       borderPaint;
    private Paint       emptyBorderPaint;
    private Paint       backgroundPaint;
    private TextPaint    textPaint;
    private Paint.FontMetricsInt fontMetrics;
    private Matrix       matrix;
    private Paint       maskPaint;
    /**
     * Colour number currently selected for painting; -1 until setClickNum is called. Correct taps
     * must match it, and updateColorButton looks its counts up by it.
     */
    private int            clickNum = -1;
    /**
     * Opaque colour put on cells of the selected number. Cells of other numbers get its 160-alpha
     * variant from getTransparentColor instead.
     */
    private int            newColor;
    private HashMap<Integer, ColorBean> colorBeanMap;//用来存放每个格子中的颜色值
    /**
     * The same cells as a list. It is used where every cell is visited regardless of position: the
     * highlight flags in setNewColor and resetAllColors.
     */
    private ArrayList<ColorBean>   colorBeans;
    private boolean        clearMode;
    private int            columns;//列
    private int            rows;   //行
    private float          squareSize;//每个格子的大小
    private float          baseSquareSize; // 基础格子大小，用于计算缩放比例
    /**
     * Passed unchanged to onScaleChanged. setSquareSize sets it to (viewSize / 10) /
     * baseSquareSize.
     */
    private float          ratioUnit;
    private float          strokeWidth = 1.0f;
    /**
     * Ratio of zoomBaseSize to the unscaled cell size, exposed through getTextScale.
     */
    private float          textScale;
    /**
     * Colour resources are read during field initialisation. They exist before the constructor
     * body runs, so initPaints can use textBorderColor.
     */
    private int            textBorderColor = getResources().getColor(pixelart.unicorn.colorbynumber.paintbynumber.R.color.square_text_border_color);
    private int            noTextBorderColor = getResources().getColor(pixelart.unicorn.colorbynumber.paintbynumber.R.color.square_no_text_border_color);
    private ZoomHandler    zoomHandler;
    /**
     * Pivot for pinch zooms and the completion zoom-out. The same object is handed to ZoomHandler,
     * so later assignments to its x and y are seen by the animation.
     */
    private PointF         centerPoint = new PointF();
    private Handler        mainHandler = new Handler();
    /**
     * Number of cells changed in the current gesture. It is reset on ACTION_DOWN and only read by
     * the guard in handleCellTap.
     */
    private int            paintCount  = 0;
    /**
     * Largest allowed matrix scale, derived in setSquareSize so that a cell can grow to about a
     * sixth of the screen width.
     */
    private float          maxZoom;
    /**
     * Scale at which the whole picture fits the layout. It is the lower bound for pinch and
     * animated zooms and the target of resetZoom.
     */
    private float          minScale;
    /**
     * Screen centre, used as the pivot for tap and button zooms and as the point focusNextUnfilled
     * pans a cell to. The divisions are integer, so an odd width loses the half pixel.
     */
    private float          centerX;
    private float          centerY;
    /**
     * Top-left corner of the picture after computeLayout, in screen pixels. It is also used to
     * build bounds lazily in clampToGrid.
     */
    private float          gridX;
    private float          gridY;
    /**
     * Top translation recorded by the first computeLayout only. cellIndexAt and focusNextUnfilled
     * use it as the row origin once the picture has moved below that point.
     */
    private int            contentBottom;
    private EditActivity activity;
    private int            completedCount;
    private boolean        dragging;
    /**
     * This is the only value assigned in this class. With it, the fillMode != 1 test in
     * handleCellTap always holds, so that guard never stops a tap.
     */
    private int            fillMode = 2;
    private ArrayList<ColorBlockBean> colorBlocks;
    /**
     * Limits onWrongColor to one call per gesture. It is reset on each ACTION_DOWN and also
     * suppressed while drag-painting.
     */
    private boolean        warned;
    /**
     * Width of the square the picture is laid out in, taken as the screen width at construction.
     */
    private int            viewSize = CommonUtils.getScreenWidth();
    private HashMap<Integer, Integer> totalCountMap;
    private HashMap<Integer, Integer> filledCountMap;
    private boolean  notTouching = true;
    /**
     * Scale treated as the overview level. It stays -1 until the first onDraw records the current
     * scale, and exceedsScaleBounds and belowMinScale overwrite it when a zoom hits the minimum.
     * ACTION_UP zooms in rather than paints while the scale still equals it.
     */
    private float    lastMinScale = -1.0f;
    /**
     * Cell size in pixels below which onDraw skips the grid. It is integer-divided: a 1080 px wide
     * screen gives 54.
     */
    private float    zoomBaseSize = viewSize / 20;
    private float    pinchDistance;
    /**
     * Cells correctly filled while drag-painting, and (singleColorCount) by single taps, exposed
     * through the two getters near the end.
     */
    private int            continuousColorCount;
    private int            singleColorCount;
    private int            touchMode = -1; // -1 idle, 0 pressed, 1 pinching, 2 dragging
    /**
     * Finger distance at the last applied pinch step. It is updated after each step, so each
     * ACTION_MOVE scales only by the change since the previous one.
     */
    private float    pinchStartDistance;
    private float    offsetX, offsetY;
    private float    currentX, currentY;
    private float    downX, downY;// 初次触摸的位置数据
    private long           downTime; // 初次触摸时间，用于计算是否是长按事件
    private Bitmap         bitmap;
    private Canvas         bitmapCanvas;
    /**
     * Screen rectangle, viewSize square at gridX/gridY, that clampToGrid keeps the mapped picture
     * covering.
     */
    private RectF bounds;
    private SparseIntArray colorMapSparseIntArray;//保存每个颜色对应的色号

    public NumView(Context context) {
        this(context, null);
    }

    public NumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * activity must be assigned before initPaints, which loads the typeface from its assets.
     */
    public NumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activity = (EditActivity) context;
        initPaints();
        initState();
    }

    private void initPaints() {

        blackFillPaint = new Paint();
        blackFillPaint.setStyle(Paint.Style.FILL);
        blackFillPaint.setColor(Color.BLACK);
        blackFillPaint.setStrokeWidth(strokeWidth);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(textBorderColor);
        borderPaint.setStrokeWidth(strokeWidth);

        emptyBorderPaint = new Paint();
        emptyBorderPaint.setStyle(Paint.Style.STROKE);
        emptyBorderPaint.setColor(textBorderColor);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.GRAY);
        maskPaint.setAlpha(155);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.WHITE);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The number font is loaded from the app's assets once per view. An asset that is missing
        // makes construction fail.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "dinproregular.ttf");
        textPaint.setTypeface(font);

        // Both count maps are created empty here. countFilledColors fills them with keys 1..n, and
        // every later get on them relies on those keys being present.
        this.totalCountMap = new HashMap<>();
        this.filledCountMap = new HashMap<>();

        this.matrix = new Matrix();
    }

    /**
     * The ZoomHandler is built on the constructing thread, normally the UI thread, so Handler
     * binds to that thread's looper and zoom steps are applied there.
     */
    private void initState() {
        // matrix and centerPoint are shared by reference with the handler, so it scales the live
        // view state.
        this.zoomHandler = new ZoomHandler(matrix, this, activity, centerPoint);
        this.centerX = viewSize / 2;
        this.centerY = CommonUtils.getScreenHeight() / 2;
    }

    /**
     * Runs computeLayout and returns quietly if it throws OutOfMemoryError. In that case the
     * matrix may be left reset without the layout scale applied.
     */
    public void layoutSafely() {
        try {
            computeLayout();
        } catch (OutOfMemoryError e) {
            return;
        }
    }

    /**
     * Rebuilds all counts from the cells, then updates every number's finished flag. colorBlocks,
     * colorBeanMap, columns and rows must already be set.
     */
    public void refreshState() {
        countFilledColors();
        checkCompletion();
    }
    
    /**
     * Colour numbers run from 1 to colorBlocks.size(), and number n takes its total from list
     * entry n - 1. For example, three blocks give keys 1, 2 and 3 with filled counts starting at
     * 0. Every cell index below rows * columns must be in colorBeanMap. Any non-zero colour number
     * a cell holds must be one of those keys, or the lookup at the increment returns null and
     * unboxing throws.
     */
    public void countFilledColors() {
        int colorNum = 1;
        for (; colorNum <= colorBlocks.size(); ++colorNum) {
            totalCountMap.put(colorNum, colorBlocks.get(colorNum - 1).getBlockCount());
            this.filledCountMap.put(colorNum, 0);
        }

        // col runs over columns and row over rows, so row * columns + col is the usual row-major
        // index.
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                // A cell is skipped, not counted, when it is empty (0), white, showing a colour
                // other than its own, or unnumbered. Only correctly filled numbered cells reach
                // the increment.
                if (colorBeanMap.get(row * columns + col).getDrawColor() == 0 || colorBeanMap.get(row * columns + col).getDrawColor() == Color.WHITE || colorBeanMap.get(row * columns + col).getOriginalColor() != colorBeanMap.get(row * columns + col).getDrawColor() || colorBeanMap.get(row * columns + col).getColorNum() == 0) {
                    continue;
                }
                // The same index is written as col + row * columns here. The count for the cell's
                // own number goes up by one.
                this.filledCountMap.put(colorBeanMap.get(col + row * columns).getColorNum(), this.filledCountMap.get(colorBeanMap.get(col + row * columns).getColorNum()) + 1);
            }
        }
    }

    /**
     * Number i + 1 is marked finished when its filled count equals its total. The loop relies on
     * keys 1..size being contiguous, as countFilledColors builds them. With no colour blocks both
     * maps are empty, 0 equals 0, and the picture counts as complete.
     */
    private void checkCompletion() {
        this.completedCount = 0;

        // Every number is reported on each call, finished or not, so flags that went back to
        // unfinished after clearing are also corrected.
        for (int i = 0; i < filledCountMap.size(); ++i) {
            if (filledCountMap.get(i + 1).intValue() == totalCountMap.get(i + 1).intValue()) {
                activity.setColorFinished(i + 1, true);
                ++this.completedCount;
            } else {
                activity.setColorFinished(i + 1, false);
            }
        }

        // notTouching becomes false on the first ACTION_DOWN and is never set back in this class.
        // So a complete picture found during the initial refreshState, before any touch, does not
        // start the zoom-out.
        if (this.completedCount == filledCountMap.size() && !notTouching) {
            if (this.lastMinScale != getScaleX(matrix)) {
                // The zoom-out pivots on the last touch point when one exists, and on the view
                // centre otherwise.
                if (downX > 0.0F && downY > 0.0F) {
                    this.centerPoint.x = downX;
                    this.centerPoint.y = downY;
                } else {
                    this.centerPoint.x = this.getWidth() / 2;
                    this.centerPoint.y = this.getHeight() / 2;
                }

                offsetX = getWidth() / 2 - getTranslateX(matrix);

                offsetY = getHeight() / 2 - getTopOffset(matrix);

                // Runs on a new thread that only posts ZoomStep messages. Each step multiplies the
                // scale by 0.98 through ZoomHandler on the UI thread. The animation starts only
                // when the scale differs from lastMinScale, so an already zoomed-out picture does
                // not animate.
                new Thread(new ZoomAnimator(this.zoomHandler, 0.98f, true)).start();
            }
        } else if (this.completedCount != filledCountMap.size()) {
            activity.onPictureUnfinished();
        }
    }

    /**
     * Recomputes the layout from minScale and redraws. Any pan or zoom the user made is discarded,
     * because computeLayout resets the matrix.
     */
    public void relayout() {
        this.computeLayout();
        this.invalidate();
    }

    /**
     * At small scales only the ImageView's own content is drawn. The numbered grid appears once
     * cells grow past zoomBaseSize.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorBeanMap != null && squareSize > zoomBaseSize) {// 扩大时需要绘制
            drawGrid(canvas);
        }

        // The first draw fixes the overview scale. Until then lastMinScale is -1, which never
        // equals a real scale, so ACTION_UP would paint instead of zooming.
        if (lastMinScale == -1.0f) {
            lastMinScale = getScaleX(matrix);
        }
    }

    /**
     * touchMode moves from 0 (pressed) to 2 (panning) or 1 (pinching), and back to -1 on up.
     * Drag-painting is a separate flag set when the press stays still long enough. The method
     * returns true except for most pinch moves, which return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 0;

                downX = motionEvent.getX();
                downY = motionEvent.getY();

                downTime = motionEvent.getDownTime();
                warned = false;
                paintCount = 0;
                notTouching = false;
                break;
            case MotionEvent.ACTION_UP:
                // Only a plain press (mode 0) acts on release. A pan, pinch or released second
                // finger leaves the mode at 2, 1 or -1 and skips this block.
                if (touchMode != 2 && touchMode != 1 && touchMode != -1) {
                    // At the overview scale a tap zooms in around the screen centre instead of
                    // painting. Cells become twice zoomBaseSize.
                    if (this.lastMinScale == getScaleX(matrix)) {
                        // Example: zoomBaseSize 54 and squareSize 20 give 54 * 18 / 9 / 20 = 5.4,
                        // so cells grow to 108 px.
                        float scale = this.zoomBaseSize * 18 / 9f / this.squareSize;
                        this.matrix.postScale(scale, scale, centerX, centerY);
                        this.activity.onScaleChanged(this.ratioUnit, this.minScale, getScaleX(this.matrix), scale, centerX, centerY);
                        clampToGrid();
                        this.squareSize = this.baseSquareSize * getScaleX(this.matrix);
                        this.centerPoint.x = downX;
                        this.centerPoint.y = downY;
                        this.invalidate();
                        this.activity.updateZoomButton(true);
                    } else {
                        // squareSize is refreshed before the tap so that cellIndexAt divides by
                        // the current cell size.
                        this.squareSize = this.baseSquareSize * getScaleX(this.matrix);
                        this.onCellTap((int) downX, (int) downY);
                        this.invalidate();
                        // Zoom button state is pushed after painting: false when the scale is at
                        // or above minScale, and true when it is at or below 70% of maxZoom. Both
                        // calls can happen for the same tap.
                        if (!belowMinScale(1.0f, 1.0f)) {
                            this.activity.updateZoomButton(false);
                        }

                        if (!this.exceedsMaxScale(1.0f, 0.7f)) {
                            this.activity.updateZoomButton(true);
                        }
                    }
                }

                touchMode = -1;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinching applies the ratio of the new to the previous finger distance around the
                // midpoint saved at the second touch. For example, fingers moving from 200 to 220
                // px apart give a step of 1.1.
                if (touchMode == 1) {
                    if (motionEvent.getPointerCount() >= 2) {
                        pinchDistance = getPinchDistance(motionEvent);
                        // A pinch that starts at zero distance would divide by zero here.
                        // pinchStartDistance comes from ACTION_POINTER_DOWN.
                        float scale = pinchDistance / pinchStartDistance;
                        // A step that would push the scale above maxZoom or below minScale is
                        // dropped whole, so the zoom stops at the last step that fitted.
                        if (!this.exceedsScaleBounds(scale, 1.0f)) {
                            this.matrix.postScale(scale, scale, centerPoint.x, centerPoint.y);
                            this.activity.onScaleChanged(this.ratioUnit, this.minScale, getScaleX(this.matrix), scale, centerPoint.x, centerPoint.y);
                            clampToGrid();
                            squareSize = baseSquareSize * getScaleX(matrix);
                            invalidate();
                            // The baseline moves only when a step is applied, so a dropped step is
                            // retried against the same start distance.
                            pinchStartDistance = pinchDistance;
                            if (!this.belowMinScale(1.0f, 1.0f)) {
                                this.activity.updateZoomButton(false);
                            }

                            if (!this.exceedsMaxScale(1.0f, 0.7f)) {
                                this.activity.updateZoomButton(true);
                                break;
                            }
                        }
                    }
                    // A pinch move returns false unless the scale ended at or below 70% of
                    // maxZoom, which breaks out and returns true.
                    return false;
                } else if (touchMode != 0 && touchMode != 2) {
                    // 如果前面没按下
                    break;
                } else {
                    // Mode 0 (pressed) or 2 (panning) reaches here. Moves while idle or pinching
                    // are ignored by the branch above.
                    currentX = motionEvent.getX();
                    currentY = motionEvent.getY();

                    // Drag-painting begins once the press has lasted at least 200 ms without
                    // moving more than 10 units in either axis in unscaled picture coordinates.
                    // After that it stays on until up or a second finger.
                    if (!dragging) {
                        dragging = isLongPress(downX, downY, motionEvent.getX(), motionEvent.getY(), downTime, motionEvent.getEventTime(), 200L);
                    }

                    // In drag-paint mode each move paints the cell under the previous point, then
                    // advances that point. A cell is painted only after the finger leaves it or
                    // moves within it.
                    if (dragging && touchMode != 2) {
                        onCellTap((int) downX, (int) downY);
                        invalidate();
                        downX = currentX;
                        downY = currentY;
                    } else {
                        // Without drag-painting, the finger pans. Before panning starts the offset
                        // is measured from the down point, so small jitters don't scroll.
                        offsetX = currentX - downX;
                        offsetY = currentY - downY;
                        if (touchMode == 2) {
                            matrix.postTranslate(offsetX, offsetY);
                            activity.onTranslated(offsetX, offsetY);
                            this.clampToGrid();
                            squareSize = baseSquareSize * getScaleX(matrix);
                            invalidate();
                            downX = currentX;
                            downY = currentY;
                        } else if (Math.abs(offsetX) >= 40.0F || Math.abs(offsetY) >= 40.0F) {
                            // The first move of 40 px or more on either axis switches to panning
                            // and applies the whole offset. For example, down at (100,100) and a
                            // move to (130,145) pan by (30,45).
                            touchMode = 2;
                            matrix.postTranslate(offsetX, offsetY);
                            activity.onTranslated(offsetX, offsetY);
                            clampToGrid();
                            squareSize = baseSquareSize * getScaleX(matrix);
                            invalidate();
                            downX = currentX;
                            downY = currentY;
                        }
                    }
                }
                break;
            // A second finger switches to pinching, records the finger distance and midpoint as
            // the baseline and pivot, and stops any drag-painting.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 1;
                pinchStartDistance = getPinchDistance(motionEvent);
                setMidPoint(centerPoint, motionEvent);
                dragging = false;
                break;
            // Lifting one of two fingers leaves the touch idle, so the remaining finger neither
            // pans nor paints until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = -1;
                break;
            default:
                break;
        }

        // Events are consumed here, including those that change nothing, so this view keeps
        // receiving the gesture.
        return true;
    }

    /**
     * Midpoint of pointers 0 and 1, written into the given point. It needs at least two pointers.
     */
    private void setMidPoint(PointF point, MotionEvent motionEvent) {
        float x = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0F;
        float y = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0F;
        point.set(x, y);
    }

    /**
     * Reports whether applying scale would go above maxZoom * factor or below minScale. When it is
     * below, the current scale becomes lastMinScale, so that level counts as the overview for
     * tap-to-zoom.
     */
    private boolean exceedsScaleBounds(float scale, float factor) {
        boolean exceeds = false;
        if (getScaleX(this.matrix) * scale > this.maxZoom * factor || getScaleX(this.matrix) * scale < this.minScale) {
            exceeds = true;
            if (getScaleX(this.matrix) * scale < this.minScale) {
                this.lastMinScale = getScaleX(this.matrix);
            }
        }

        return exceeds;
    }

    /**
     * Reports only the upper bound. Callers pass factor 0.7, so with maxZoom 10 it is true above a
     * scale of 7.
     */
    private boolean exceedsMaxScale(float scale, float factor) {
        boolean exceeds = false;
        if (getScaleX(this.matrix) * scale > this.maxZoom * factor) {
            exceeds = true;
            if (getScaleX(this.matrix) * scale < this.minScale) {
                this.lastMinScale = getScaleX(this.matrix);
            }
        }

        return exceeds;
    }

    /**
     * True when the scale times the given factor is under minScale. It also records the current
     * scale as lastMinScale in that case.
     */
    private boolean belowMinScale(float scale, float factor) {
        boolean below = false;
        if (getScaleX(this.matrix) * scale < this.minScale) {
            below = true;
            if (getScaleX(this.matrix) * scale < this.minScale) {
                this.lastMinScale = getScaleX(this.matrix);
            }
        }

        return below;
    }

    /**
     * Value index 5 of an Android Matrix is the y translation.
     */
    private float getTranslateY(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[5];
    }

    /**
     * Distance between pointers 0 and 1, so at least two pointers must be down. For example, dx 30
     * and dy 40 give 50.
     */
    private float getPinchDistance(MotionEvent motionEvent) {
        float dx = motionEvent.getX(1) - motionEvent.getX(0);
        float dy = motionEvent.getY(1) - motionEvent.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Value index 0 is the x scale. Only uniform scales are posted, so it also stands for the y
     * scale.
     */
    private float getScaleX(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[0];
    }

    /**
     * Value index 2 is the x translation in screen pixels.
     */
    private float getTranslateX(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[2];
    }

    /**
     * Value index 5, the y translation, is used as the picture's top edge on screen.
     */
    private float getTopOffset(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[5];
    }

    /**
     * Maps the screen point to a cell and changes that cell's drawColor, updating counts, buttons
     * and completion as needed. An index with no cell in the map does nothing.
     */
    private void handleCellTap(int touchX, int touchY) {
        int position = cellIndexAt(touchX, touchY);
        // Points outside the grid give indexes with no map entry, and those taps are ignored.
        if (colorBeanMap.get(position) != null) {
            ColorBean colorBean = colorBeanMap.get(position);
            // The guard passes when any listed condition holds. Because fillMode is 2, it passes
            // for every tap.
            if (!this.dragging || this.paintCount <= 0 || clearMode || colorBean.getDrawColor() == colorBean.getOriginalColor() || colorBean.getDrawColor() == newColor || colorBean.getDrawColor() == this.getTransparentColor(newColor) || colorBean.getColorNum() == 0 || fillMode != 1 || colorBean.getColorNum() == clickNum) {
                // Clear mode whitens any painted or marked cell. The filled count for its number
                // drops only when the cell held its own colour, and never below zero.
                if (clearMode) {
                    if (colorBean.getDrawColor() != Color.WHITE && colorBean.getDrawColor() != Color.TRANSPARENT) {
                        boolean wasFilled = colorBean.getDrawColor() == colorBean.getOriginalColor();
                        colorBean.setDrawColor(Color.WHITE);
                        if (wasFilled && colorBean.getColorNum() != 0 && filledCountMap.get(colorBean.getColorNum()) > 0) {
                            filledCountMap.put(colorBean.getColorNum(), filledCountMap.get(colorBean.getColorNum()) - 1);
                            this.onCountChanged(colorBeanMap.get(position).getColorNum());
                            updateColorButton();
                            checkCompletion();
                        }

                        this.activity.onCellChanged(0, position);
                    }
                } else {
                    // Unnumbered cells and cells already holding their own colour are left
                    // unchanged outside clear mode.
                    if (colorBean.getColorNum() != 0 && colorBean.getDrawColor() != colorBean.getOriginalColor()) {
                        if (colorBean.getColorNum() == 0) {
                            if (colorBean.getDrawColor() == this.getTransparentColor(newColor)) {
                                colorBean.setDrawColor(Color.WHITE);
                            } else {
                                colorBean.setDrawColor(this.getTransparentColor(newColor));
                            }
                        } else if (colorBean.getDrawColor() != Color.TRANSPARENT && colorBean.getDrawColor() != Color.WHITE) {
                            if (colorBean.getDrawColor() != colorBean.getOriginalColor()) {
                                // The cell shows some other visible colour, such as an earlier
                                // wrong mark. The selected number repaints it correctly and counts
                                // it as filled.
                                if (colorBean.getColorNum() == clickNum) {
                                    colorBean.setDrawColor(newColor);
                                    filledCountMap.put(colorBean.getColorNum(), filledCountMap.get(colorBean.getColorNum()) + 1);
                                    onCountChanged(colorBean.getColorNum());
                                    updateColorButton();
                                    activity.onCellFilled();
                                    checkCompletion();
                                } else {
                                    // With a wrong number selected, the cell toggles: its
                                    // translucent mark of the current colour is wiped to white,
                                    // and any other colour is replaced by that mark after a
                                    // one-time warning.
                                    if (colorBean.getDrawColor() == this.getTransparentColor(newColor)) {
                                        colorBean.setDrawColor(Color.WHITE);
                                    } else {
                                        if (!warned && !dragging) {
                                            activity.onWrongColor();
                                            warned = true;
                                        }

                                        colorBean.setDrawColor(this.getTransparentColor(newColor));
                                    }
                                }
                            } else if (newColor != colorBean.getOriginalColor() && filledCountMap.get(colorBean.getColorNum()) > 0) {
                                if (!warned && !dragging) {
                                    activity.onWrongColor();
                                    warned = true;
                                }

                                filledCountMap.put(colorBean.getColorNum(), filledCountMap.get(colorBean.getColorNum()) - 1);
                                onCountChanged(colorBeanMap.get(position).getColorNum());
                                updateColorButton();
                                colorBean.setDrawColor(this.getTransparentColor(newColor));
                                checkCompletion();
                            }
                        } else {
                            // A white or empty cell of the selected number is filled and counted.
                            // The fill is credited to drag or single-tap totals depending on
                            // whether drag-painting is on.
                            if (colorBean.getColorNum() == clickNum) {
                                colorBean.setDrawColor(newColor);
                                filledCountMap.put(colorBean.getColorNum(), filledCountMap.get(colorBean.getColorNum()) + 1);
                                onCountChanged(colorBean.getColorNum());
                                updateColorButton();
                                activity.onCellFilled();
                                checkCompletion();
                                if (dragging) {
                                    ++continuousColorCount;
                                } else {
                                    ++singleColorCount;
                                }
                            } else {
                                // A white or empty cell of another number gets the translucent
                                // mark. Counts are not changed, but the same progress and
                                // completion callbacks run as for a fill.
                                if (!warned && !dragging) {
                                    activity.onWrongColor();
                                    warned = true;
                                }

                                colorBean.setDrawColor(this.getTransparentColor(newColor));
                                this.onCountChanged(colorBean.getColorNum());
                                updateColorButton();
                                activity.onCellFilled();
                                checkCompletion();
                            }
                        }

                        // Every change outside clear mode counts toward paintCount and is reported
                        // with its cell index.
                        ++paintCount;
                        activity.onCellChanged(0, position);
                    }
                }
            }

        }
    }

    private void drawColorRect(ColorBean bean) {
        if (bean.getDrawColor() != Color.WHITE && bean.getDrawColor() != Color.TRANSPARENT) {
            fillPaint.setColor(bean.getDrawColor());
            bitmapCanvas.drawRect(bean.getColorRect(), fillPaint);
        }

    }

    /**
     * Fills one cell at its screen position with the cell's current drawColor, sized to the
     * current squareSize.
     */
    private void drawSquare(ColorBean bean, Canvas canvas, float x, float y) {
        this.fillPaint.setColor(bean.getDrawColor());
        canvas.drawRect(x, y, x + this.squareSize, y + this.squareSize, this.fillPaint);

    }

    private void drawSquareBorder(ColorBean colorBean) {
        boolean neighbourUnnumbered;
        if (colorBean.getColorNum() == 0) {
            this.emptyBorderPaint.setColor(this.noTextBorderColor);
            neighbourUnnumbered = colorBean.getColorNumLeft() == 0;
            if (neighbourUnnumbered) {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().left, colorBean.getColorRect().top, colorBean.getColorRect().left, colorBean.getColorRect().bottom, this.emptyBorderPaint);
            } else {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().left, colorBean.getColorRect().top, colorBean.getColorRect().left, colorBean.getColorRect().bottom + 1, this.borderPaint);
            }

            neighbourUnnumbered = colorBean.getColorNumRight() == 0;
            if (neighbourUnnumbered) {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().right, colorBean.getColorRect().top, colorBean.getColorRect().right, colorBean.getColorRect().bottom, this.emptyBorderPaint);
            } else {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().right, colorBean.getColorRect().top, colorBean.getColorRect().right, colorBean.getColorRect().bottom + 1, this.borderPaint);
            }

            neighbourUnnumbered = colorBean.getColorNumTop() == 0;
            if (neighbourUnnumbered) {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().left, colorBean.getColorRect().top, colorBean.getColorRect().right, colorBean.getColorRect().top, this.emptyBorderPaint);
            } else {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().left, colorBean.getColorRect().top, colorBean.getColorRect().right + 1, colorBean.getColorRect().top, this.borderPaint);
            }

            neighbourUnnumbered = colorBean.getColorNumBottom() == 0;
            if (neighbourUnnumbered) {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().left, colorBean.getColorRect().bottom, colorBean.getColorRect().right, colorBean.getColorRect().bottom, this.emptyBorderPaint);
            } else {
                this.bitmapCanvas.drawLine(colorBean.getColorRect().left, colorBean.getColorRect().bottom, colorBean.getColorRect().right + 1, colorBean.getColorRect().bottom, this.borderPaint);
            }
        } else {
            this.borderPaint.setColor(this.textBorderColor);
            this.bitmapCanvas.drawRect(colorBean.getColorRect(), this.borderPaint);
        }

    }

    /**
     * Draws the cell's colour number centred on x, because textPaint is centre-aligned. The
     * baseline is placed half the font's top-to-bottom height below y. Unnumbered cells draw
     * nothing.
     */
    private void drawNumber(String number, ColorBean colorBean, Canvas canvas, float x, float y) {
        int colorNum = colorBean.getColorNum();
        if (colorNum != 0) {
            this.fontMetrics = this.textPaint.getFontMetricsInt();
            // fontMetrics is re-read on every call because drawGrid sets the text size to half the
            // cell size just before drawing.
            canvas.drawText(String.valueOf(colorNum), x, (fontMetrics.bottom - fontMetrics.top) / 2 + y, this.textPaint);
        }
    }

    /**
     * Numbered cells get a full outline in textBorderColor. Unnumbered cells draw each edge
     * separately: edges next to another unnumbered cell use the hairline empty-border paint in
     * noTextBorderColor, and the rest use borderPaint.
     */
    private void drawBorderAt(ColorBean colorBean, Canvas canvas, float x, float y) {
        boolean neighbourUnnumbered;
        // borderPaint edges are drawn 1 px longer so that lines meet at the corners.
        if (colorBean.getColorNum() == 0) {
            this.emptyBorderPaint.setColor(this.noTextBorderColor);
            neighbourUnnumbered = colorBean.getColorNumLeft() == 0;
            if (neighbourUnnumbered) {
                canvas.drawLine(x, y, x, y + this.squareSize, this.emptyBorderPaint);
            } else {
                canvas.drawLine(x, y, x, this.squareSize + y + 1.0F, this.borderPaint);
            }

            neighbourUnnumbered = colorBean.getColorNumRight() == 0;
            if (neighbourUnnumbered) {
                canvas.drawLine(x + this.squareSize, y, x + this.squareSize, y + this.squareSize, this.emptyBorderPaint);
            } else {
                canvas.drawLine(x + this.squareSize, y, x + this.squareSize, this.squareSize + y + 1.0F, this.borderPaint);
            }

            neighbourUnnumbered = colorBean.getColorNumTop() == 0;
            if (neighbourUnnumbered) {
                canvas.drawLine(x, y, x + this.squareSize, y, this.emptyBorderPaint);
            } else {
                canvas.drawLine(x, y, this.squareSize + x + 1.0F, y, this.borderPaint);
            }

            neighbourUnnumbered = colorBean.getColorNumBottom() == 0;
            if (neighbourUnnumbered) {
                canvas.drawLine(x, y + this.squareSize, x + this.squareSize, y + this.squareSize, this.emptyBorderPaint);
            } else {
                canvas.drawLine(x, y + this.squareSize, this.squareSize + x + 1.0F, y + this.squareSize, this.borderPaint);
            }
        } else {
            this.borderPaint.setColor(this.textBorderColor);
            canvas.drawRect(x, y, x + this.squareSize, y + this.squareSize, this.borderPaint);
        }
    }

    private void drawWhiteSquare(ColorBean colorBean) {
        this.clearPaint.setColor(Color.WHITE);
        this.clearPaint.setStyle(Paint.Style.FILL);
        this.bitmapCanvas.drawRect(colorBean.getColorRect(), this.clearPaint);
    }

    private void onCountChanged(int colorNum) {
        // Each caller checks completion itself once the counts and buttons are updated.
    }

    /**
     * Pushes the selected number's filled and total counts and whether it still needs work.
     * clickNum must be one of the count-map keys, or the lookup gives null and unboxing throws.
     */
    private void updateColorButton() {
        this.activity.updateColorProgress(this.filledCountMap.get(this.clickNum), this.totalCountMap.get(this.clickNum));
        if (filledCountMap.get(clickNum).intValue() == this.totalCountMap.get(this.clickNum).intValue()) {
            this.activity.setColorUnfinished(false);
        } else {
            this.activity.setColorUnfinished(true);
        }
    }
    
    /**
     * Keeps the RGB and sets alpha to 160 of 255. For example, 0xFF3366CC becomes 0xA03366CC.
     */
    private int getTransparentColor(int color) {
        return Color.argb(160, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Single entry point for painting from both taps and drag-painting.
     */
    private void onCellTap(int x, int y) {
        handleCellTap(x, y);
    }

    /**
     * Converts a screen x to unscaled picture coordinates: (x - translateX) / scale, truncated.
     * For example, x 500, translation 100 and scale 2 give 200.
     */
    private int toColumn(float x) {
        return (int) ((x - this.getLeftOffset(this.matrix)) / this.getScaleX(this.matrix));
    }

    /**
     * Same conversion for y, using the y translation and y scale.
     */
    private int toRow(float y) {
        return (int) ((y - this.getTranslateY(this.matrix)) / this.getScaleY(this.matrix));
    }

    private float getScaleY(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[4];
    }

    private float getLeftOffset(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[2];
    }

    /**
     * True when the two points are at most 10 units apart on each axis, measured after
     * toRow/toColumn, and at least minDuration ms have passed since the down time.
     */
    private boolean isLongPress(float lastX, float lastY, float currentX, float currentY, long touchTime, long newTouchTime, long minDuration) {
        int lastRow = toRow(lastY);
        int currentRow = toRow(currentY);
        int rowDiff = Math.abs(currentRow - lastRow);
        int lastColumn = toColumn(lastX);
        int currentColumn = toColumn(currentX);
        int columnDiff = Math.abs(currentColumn - lastColumn);
        // Movement past the limit on either axis returns false whatever the elapsed time.
        return columnDiff > 10 || rowDiff > 10 ? false : newTouchTime - touchTime >= minDuration;
    }

    /**
     * Resets the matrix to the fitted view: scale by minScale, then translate to gridX/gridY. The
     * translation is applied after scaling, so it is in screen pixels. minScale and the square
     * size must be set first.
     */
    public void computeLayout() {
        // space reserved below the picture, depending on screen width
        int bannerHeight = CommonUtils.dpToPx(90.0F);
        // Space kept free below the picture shrinks on narrower screens: 90 dp by default, 50 dp
        // up to 720 dp wide, and 32 dp up to 400 dp wide.
        if (CommonUtils.getScreenWidth() <= CommonUtils.dpToPx(400.0F)) {
            bannerHeight = CommonUtils.dpToPx(32.0F);
        } else if (CommonUtils.getScreenWidth() <= CommonUtils.dpToPx(720.0F)) {
            bannerHeight = CommonUtils.dpToPx(50.0F);
        }

        // With a subscription the reserved space is dropped and the picture is centred in the full
        // height.
        if (AppPreferences.getInstance().isSubscriptionEnabled()) {
            bannerHeight = 0;
        }

        // Reset comes first so that repeated layouts don't multiply scales.
        this.matrix.reset();
        // Centres the scaled picture horizontally. For example, viewSize 1080 and minScale 0.9
        // give (1080 - 972) / 2 = 54.
        this.gridX = (this.viewSize - this.viewSize * this.minScale) / 2.0F;
        // Vertical placement is the integer half of the height left after 182 dp, the picture and
        // the reserved space, plus 60 dp.
        this.gridY = (CommonUtils.getScreenHeight() - CommonUtils.dpToPx(182.0F) - this.viewSize - bannerHeight) / 2 + CommonUtils.dpToPx(60.0F);
        this.matrix.postScale(this.minScale, this.minScale);
        this.squareSize = this.baseSquareSize * this.minScale;
        this.matrix.postTranslate(this.gridX, this.gridY);
        this.bounds = new RectF(this.gridX, this.gridY, this.gridX + this.viewSize, this.gridY + this.viewSize);
        // contentBottom is captured only once, so later relayouts keep the first layout's top
        // offset.
        if (contentBottom == 0) {
            contentBottom = (int) this.getTopOffset(this.matrix);
        }

    }

    private void drawHighlight(ColorBean bean) {
        if (bean.getColorNum() == this.clickNum) {
            this.bitmapCanvas.drawRect(bean.getColorRect(), this.maskPaint);
        }
    }

    /**
     * Covers the cell with the semi-transparent grey mask, alpha 155, to mark cells of the
     * selected colour.
     */
    private void drawHighlightAt(Canvas canvas, float x, float y) {
        canvas.drawRect(x, y, x + this.squareSize, y + this.squareSize, this.maskPaint);
    }

    public void setColorMapSparseIntArray(SparseIntArray colorMapSparseIntArray) {
        this.colorMapSparseIntArray = colorMapSparseIntArray;
    }

    /**
     * Only stores the number. setNewColor refreshes highlights and the progress button from
     * clickNum, so this should be called first.
     */
    public void setClickNum(int clickNum) {
        this.clickNum = clickNum;
    }

    /**
     * Flags for highlight every cell whose number maps to newColor in the colour-to-number array,
     * then redraws and refreshes the progress button. SparseIntArray.get returns 0 for a missing
     * colour.
     */
    public void setNewColor(int newColor) {
        this.newColor = newColor;
        int i = 0;

        for (int size = this.colorBeans.size(); i < size; ++i) {
            // The colour array must be set before this runs, or the lookup dereferences null.
            if (colorBeans.get(i).getColorNum() == this.colorMapSparseIntArray.get(newColor)) {
                colorBeans.get(i).setClick(true);
            } else {
                colorBeans.get(i).setClick(false);
            }
        }

        this.invalidate();
        this.updateColorButton();//按钮色数刷新
    }

    public void setClearColor(boolean clearColor) {
        this.clearMode = clearColor;
    }

    /**
     * Sets the column count used in every index calculation.
     */
    public void setWidth(int width) {
        this.columns = width;
    }

    /**
     * Sets the row count used to bound the scans and the drawn rows.
     */
    public void setHeight(int height) {
        rows = height;
    }

    /**
     * Fixes the unscaled cell size and derives the zoom limits from it. For example, a 1080 px
     * screen with cells of 10 gives maxZoom 18, ratioUnit 10.8 and textScale 5.4.
     */
    public void setSquareSize(float squareSize) {
        this.squareSize = squareSize;
        this.baseSquareSize = squareSize;
        // Integer division comes first: screen width / 6 is truncated before dividing by the float
        // cell size.
        this.maxZoom = CommonUtils.getScreenWidth() / 6 / this.baseSquareSize;
        this.ratioUnit = viewSize / 10 / this.baseSquareSize;
        this.textPaint.setTextSize(squareSize / 2.0F);
        this.textScale = this.zoomBaseSize / this.baseSquareSize;
    }

    public float getTextScale() {
        return this.textScale;
    }

    /**
     * Must be set before computeLayout and before any zoom, since every bound check compares
     * against it.
     */
    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /**
     * Keys must be row * columns + col for every cell, matching drawGrid, cellIndexAt and the
     * scans.
     */
    public void setmColorBeanHashMap(HashMap<Integer, ColorBean> mColorBeanHashMap) {
        this.colorBeanMap = mColorBeanHashMap;
    }
    public void setmColorBeanArrayList(ArrayList<ColorBean> mColorBeanArrayList) {
        this.colorBeans = mColorBeanArrayList;
    }
    public void setColorBlockBeanArrayList(ArrayList<ColorBlockBean> colorBlockBeanArrayList) {
        this.colorBlocks = colorBlockBeanArrayList;
    }
    /**
     * Shifts the matrix so the mapped picture covers bounds on each side. If both the top and
     * bottom checks apply, the bottom shift wins because it is assigned later. The same holds for
     * right over left. For example, a mapped top of 150 with bounds.top 120 shifts by -30.
     */
    private void clampToGrid() {
        float deltaX = 0.0F;
        float deltaY = 0.0F;
        if (this.bounds == null) {
            this.bounds = new RectF(this.gridX, this.gridY, this.gridX + this.viewSize, this.gridY + this.viewSize);
        }

        RectF mapped = this.getMappedBounds(this.matrix);
        if (mapped.top > this.bounds.top) {
            deltaY = -(mapped.top - this.bounds.top);
        }

        // When the picture has moved up so its bottom edge is above the bounds, it is pulled back
        // down by the gap.
        if (mapped.bottom < this.bounds.bottom) {
            deltaY = this.bounds.bottom - mapped.bottom;
        }

        if (mapped.left > this.bounds.left) {
            deltaX = -(mapped.left - this.bounds.left);
        }

        if (mapped.right < this.bounds.right) {
            deltaX = this.bounds.right - mapped.right;
        }

        // A single translate applies both corrections, and nothing changes when the picture
        // already covers the bounds.
        this.matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * The picture is treated as a screen-width square from the origin, mapped through the current
     * matrix to screen space.
     */
    private RectF getMappedBounds(Matrix matrix) {
        RectF rectF = new RectF();
        rectF.set(0.0F, 0.0F, CommonUtils.getScreenWidth(), CommonUtils.getScreenWidth());
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Detaches the activity, so the view must not handle touches or zoom steps after this. Any
     * exception during release is swallowed.
     */
    public void releaseBitmap() {
        try {
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
                this.bitmapCanvas.drawColor(Color.WHITE);
                this.bitmapCanvas = null;
            }

            // The activity reference is cleared even when no bitmap exists.
            this.activity = null;
        } catch (Exception e) {
        }

    }

    /**
     * Zooms around the screen centre until cells are 1.8 times zoomBaseSize. For example,
     * zoomBaseSize 54 and cells of 20 give a scale of 4.86 and 97.2 px cells. It always returns
     * false.
     */
    public boolean zoomInToTarget() {
        float scale = this.zoomBaseSize * 1.8F / this.squareSize;//改变放大缩放比例
        this.matrix.postScale(scale, scale, centerX, centerY);//设置点击区域放大倍数
        this.activity.onScaleChanged(this.ratioUnit, this.minScale, getScaleX(this.matrix), scale, centerX, centerY);
        clampToGrid();
        this.squareSize = this.baseSquareSize * getScaleX(this.matrix);
        this.invalidate();
        this.activity.updateZoomButton(false);
        return false;
    }

    /**
     * postScale multiplies, so scaling by minScale / current brings the scale back to exactly
     * minScale, pivoting on the screen centre. It always returns true.
     */
    public boolean resetZoom() {
        // For example, a current scale of 3 with minScale 0.9 posts a factor of 0.3.
        float scale = this.minScale / getScaleX(this.matrix);
        this.activity.updateZoomButton(true);
        this.matrix.postScale(scale, scale, CommonUtils.getScreenWidth() / 2, CommonUtils.getScreenHeight() / 2);
        this.activity.onScaleChanged(this.ratioUnit, this.minScale, getScaleX(this.matrix), scale, CommonUtils.getScreenWidth() / 2, CommonUtils.getScreenHeight() / 2);

        this.squareSize = this.baseSquareSize * getScaleX(this.matrix);
        this.clampToGrid();
        this.invalidate();
        return true;
    }

    /**
     * Sets every cell back to its own colour and redraws. The filled counts are not touched, so
     * refreshState is needed to bring them and the finished flags in line.
     */
    public void resetAllColors() {
        for (int i = 0; i < colorBeans.size(); i++) {
            ColorBean cell = colorBeans.get(i);
            if (cell != null) {
                cell.setDrawColor(cell.getOriginalColor());
            }
        }
        invalidate();
    }

    public int getSingleColorCount() {
        return this.singleColorCount;
    }

    public int getContinuousColorCount() {
        return this.continuousColorCount;
    }

    /**
     * Draws only the cells on screen. The first visible column and row come from how far the
     * picture is shifted off the top left, plus a two-cell margin.
     */
    private void drawGrid(Canvas canvas) {
        float leftOffset = getLeftOffset(matrix);
        float topOffset = getTranslateY(matrix);
        int startCol = 0;
        // For example, an x translation of -300 with 60 px cells starts at column 5. The end is 5
        // + 1080 / 60 + 2 = 25 on a 1080 px screen, capped at columns.
        if (leftOffset <= 0.0F) {
            startCol = (int)(Math.abs(leftOffset) / squareSize);
        }

        // The end is capped at columns but not checked against column 0. Rows use the same scheme.
        int endCol = (int)(startCol + CommonUtils.getScreenWidth() / squareSize + 2.0F);
        if (endCol >= columns) {
            endCol = columns;
        }

        int startRow = 0;
        if (topOffset <= 0.0F) {
            startRow = (int)(Math.abs(topOffset) / squareSize);
        }

        int endRow = (int)(startRow + CommonUtils.getScreenHeight() / squareSize + 2.0F);
        if (endRow >= rows) {
            endRow = rows;
        }

        textPaint.setTextSize(squareSize / 2.0F);

        for (int row = startRow; row < endRow; ++row) {
            for (int col = startCol; col < endCol; ++col) {
                float x = leftOffset + col * squareSize;
                float y = topOffset + row * squareSize;
                int cellIndex = row * columns + col;
                ColorBean bean = colorBeanMap.get(cellIndex);
                if (bean != null) {
                    // A visible colour is drawn as a plain fill. White and transparent cells show
                    // their border, number and, when flagged by setNewColor, the highlight mask.
                    if (bean.getDrawColor() != Color.TRANSPARENT && bean.getDrawColor() != Color.WHITE) {
                        drawSquare(bean, canvas, x, y);
                        // A colour that differs from the cell's own, such as a translucent wrong
                        // mark, keeps the border and number showing over the fill.
                        if (bean.getDrawColor() != bean.getOriginalColor()) {
                            drawBorderAt(bean, canvas, x, y);
                            drawNumber(String.valueOf(cellIndex), bean, canvas, x + squareSize / 2.0F, y + squareSize / 2.0F);
                        }
                    } else {
                        drawBorderAt(bean, canvas, x, y);
                        drawNumber(String.valueOf(cellIndex), bean, canvas, x + squareSize / 2.0F, y + squareSize / 2.0F);
                        if (bean.isClick()) {
                            drawHighlightAt(canvas, x, y);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a touch point to a cell index. Subtracting a negative translation and adding its
     * absolute value are the same, so the first two branches on each axis agree.
     */
    private int cellIndexAt(int touchX, int touchY) {
        float leftOffset = getLeftOffset(this.matrix);
        float topOffset = getTranslateY(this.matrix);

        int col;
        // For example, an x translation of -120 with 60 px cells and touchX 90 give column (90 +
        // 120) / 60 = 3.
        if (leftOffset <= 0.0F) {
            col = (int)((touchX + Math.abs(leftOffset)) / squareSize);
        } else {
            col = (int)((touchX - leftOffset) / squareSize);
        }

        int row;
        if (topOffset <= 0.0F) {
            row = (int)((touchY + Math.abs(topOffset)) / squareSize);
        } else if (topOffset < contentBottom) {
            // When the top edge is between 0 and contentBottom, rows are measured from the
            // picture's top edge.
            row = (int)((touchY - topOffset) / squareSize);
        } else {
            // Once the picture's top is at or below contentBottom, rows are measured from
            // contentBottom instead of the actual top edge.
            row = (int)(((float)touchY - contentBottom) / squareSize);
        }

        return row * columns + col;
    }

    /**
     * Scans column by column, top to bottom, for the first cell of the selected number not showing
     * its own colour. It zooms in if cells are small and pans that cell toward the screen centre.
     * When nothing is found the view is left unchanged.
     */
    public void focusNextUnfilled() {
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                int index = row * columns + col;
                ColorBean cell = colorBeanMap.get(index);
                if (cell != null && cell.getColorNum() == clickNum && cell.getDrawColor() != cell.getOriginalColor()) {
                    // Zooming uses the same 1.8 times zoomBaseSize target as zoomInToTarget and
                    // only runs while cells are below zoomBaseSize.
                    if (squareSize < zoomBaseSize) {
                        float scale = zoomBaseSize * 1.8f / squareSize;
                        matrix.postScale(scale, scale, centerX, centerY);
                        activity.onScaleChanged(ratioUnit, minScale, getScaleX(matrix), scale, centerX, centerY);
                        clampToGrid();
                        squareSize = baseSquareSize * getScaleX(matrix);
                    }
                    float tx, ty;
                    // Recovers column and row from the row-major index, after the zoom so that the
                    // positions use the new squareSize.
                    float cellCol = index % columns;
                    float cellRow = index / columns;
                    float leftOffset = getLeftOffset(matrix);
                    float topOffset = getTranslateY(matrix);

                    if (leftOffset <= 0) {
                        tx = cellCol * squareSize - Math.abs(leftOffset);
                    } else {
                        tx = cellCol * squareSize + leftOffset;
                    }
                    if (topOffset <= 0) {
                        ty = cellRow * squareSize - Math.abs(topOffset);
                    } else if (topOffset < contentBottom) {
                        ty = cellRow * squareSize + topOffset;
                    } else {
                        ty = cellRow * squareSize + contentBottom;
                    }

                    // Both branches equal centerX - tx. For example, a cell at x 900 with centre
                    // 540 pans by -360. clampToGrid may stop short near the picture's edges.
                    float dx = (tx >= centerX ? -(tx - centerX) : centerX - tx);
                    float dy = (ty >= centerY ? -(ty - centerY) : centerY - ty);

                    matrix.postTranslate(dx, dy);
                    activity.onTranslated(dx, dy);
                    clampToGrid();
                    invalidate();
                    activity.onFocusedUnfilled();
                    activity.updateZoomButton(false);
                    return;
                }
            }
        }
    }

    /**
     * Message payload for one animation step: the factor to post and whether the step belongs to a
     * finishing zoom-out.
     */
    class ZoomStep {
        private float scale;
        private boolean finished;

        public ZoomStep(float scale, boolean finished) {
            this.scale = scale;
            this.finished = finished;
        }

        public float getScale() {
            return this.scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public boolean isFinished() {
            return this.finished;
        }
    }

    /**
     * Applies ZoomStep messages on the looper it was created on. It scales the shared matrix about
     * the shared pivot, updates squareSize, reports the change and redraws.
     */
    class ZoomHandler extends Handler {
        private ZoomStep step;
        private Matrix matrix;
        private EditActivity activity;
        private View view;
        private PointF pointF;

        public ZoomHandler(Matrix matrix, View view, EditActivity activity, PointF pointF) {
            this.matrix = matrix;
            this.activity = activity;
            this.view = view;
            this.pointF = pointF;
        }

        /**
         * Messages without an object are ignored.
         */
        @Override
        public void handleMessage(Message message) {
            if (message.obj != null) {
                this.step = (ZoomStep) message.obj;
                matrix.postScale(this.step.getScale(), this.step.getScale(), this.pointF.x, this.pointF.y);
                NumView.this.squareSize = NumView.this.baseSquareSize * NumView.this.getScaleX(this.matrix);
                this.activity.onScaleChanged(NumView.this.ratioUnit, NumView.this.minScale, NumView.this.getScaleX(NumView.this.matrix), this.step.getScale(), this.pointF.x, this.pointF.y);
                this.view.invalidate();
                // The animator marks every step finished, so this fires once one more step would
                // leave the scale range. That is the final step, and it also stores the ending
                // scale as lastMinScale.
                if (this.step.isFinished() && NumView.this.exceedsScaleBounds(this.step.getScale(), 1.0F)) {
                    NumView.this.activity.onZoomOutFinished();
                }
            }

        }
    }

    /**
     * Background loop that only sends messages. All matrix changes happen in ZoomHandler on the UI
     * thread, 10 ms apart.
     */
    class ZoomAnimator implements Runnable {
        ZoomHandler handler;
        float scale;
        boolean zoomedOut;
        float current;

        public ZoomAnimator(ZoomHandler handler, float scale, boolean zoomedOut) {
            this.handler = handler;
            this.scale = scale;
            this.zoomedOut = zoomedOut;
            // Read here, on the UI thread; the loop then follows the scale its own steps will give.
            this.current = getScaleX(NumView.this.matrix);
        }

        @Override
        public void run() {
            try {
                // Steps continue while the next one stays within range. For example, from scale 2
                // with minScale 1 and factor 0.98, 34 steps end at about 1.006, and a 35th would
                // give about 0.986.
                while (this.current * this.scale >= NumView.this.minScale && this.current * this.scale <= NumView.this.maxZoom) {
                    Thread.sleep(10L);
                    Message message = new Message();
                    message.what = 0;
                    message.obj = new ZoomStep(this.scale, this.zoomedOut);
                    this.handler.sendMessage(message);
                    // The tracked scale is advanced locally, so the loop count is fixed by the
                    // start scale and not by later touches.
                    this.current *= this.scale;
                }
            } catch (Exception e) {
            }

        }
    }
}
