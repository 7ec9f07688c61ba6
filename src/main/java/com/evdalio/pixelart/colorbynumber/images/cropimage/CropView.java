/*
 * Draws a bitmap fitted to the view with a square frame over it, and lets touch move or resize the
 * frame. The frame is kept in bitmap pixels: onDraw maps it through the fit matrix to shade around
 * it on screen, and onTouchEvent maps finger movement back the other way. setImageBitmap must come
 * first, since the touch and crop code read the bitmap.
 */
package com.evdalio.pixelart.colorbynumber.images.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap fitted to the view with a square crop frame over it. Dragging moves the frame,
 * pinching resizes it; the frame always stays inside the bitmap. It starts as the largest square
 * in the middle.
 */
public class CropView extends View {
    private static final float MIN_SIDE = 32f;

    private Bitmap bitmap;
    /** The frame in bitmap pixels. */
    private final RectF frame = new RectF();
    private final Matrix matrix = new Matrix();
    private final RectF shown = new RectF();
    private final Paint shade = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
        border.setColor(0xFFFFFFFF);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float side = frame.width() * detector.getScaleFactor();
                float max = Math.min(bitmap.getWidth(), bitmap.getHeight());
                // Clamps the side between MIN_SIDE and the bitmap's shorter side; for a bitmap 20
                // pixels tall the floor drops to 20, so the range never inverts.
                side = Math.max(Math.min(side, max), Math.min(MIN_SIDE, max));
                float cx = frame.centerX(), cy = frame.centerY();
                // Resizes about the centre, then moveFrame(0, 0) pushes the frame back in if
                // growing took an edge outside.
                frame.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
                moveFrame(0, 0);
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
        frame.set(left, top, left + side, top + side);
        requestLayout();
        invalidate();
    }

    /**
     * The part of the bitmap inside the frame, a square.
     */
    public Bitmap getCroppedBitmap() {
        int side = Math.round(frame.width());
        // Rounding can push the square a pixel past the edge: a frame at left 288.6 and 511.6 wide
        // on an 800-wide bitmap rounds to 289 and 512, and 289 + 512 exceeds 800, so left becomes
        // 288.
        int left = Math.min(Math.round(frame.left), bitmap.getWidth() - side);
        int top = Math.min(Math.round(frame.top), bitmap.getHeight() - side);
        return Bitmap.createBitmap(bitmap, left, top, side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        if (bitmap == null) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // Rebuilt on each draw, because a bitmap set after the last size change would otherwise be
        // drawn with an outdated matrix.
        updateMatrix();
        canvas.drawBitmap(bitmap, matrix, null);
        matrix.mapRect(shown, frame);
        canvas.drawRect(0, 0, getWidth(), shown.top, shade);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, shade);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, shade);
        canvas.drawRect(shown, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch in progress, so a pinch doesn't also
                // shift the frame.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float[] values = new float[9];
                    matrix.getValues(values);
                    // The fit keeps the aspect ratio, so the x scale serves both axes: a 1024-wide
                    // bitmap in a 512-wide view gives 0.5, and a 10-pixel drag moves the frame 20
                    // bitmap pixels.
                    float scale = values[Matrix.MSCALE_X];
                    moveFrame((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                }
                // Updated even during a pinch, so the next drag starts from the finger's current
                // spot instead of jumping.
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the frame by dx, dy bitmap pixels, then pushes it back inside the bitmap.
     */
    private void moveFrame(float dx, float dy) {
        frame.offset(dx, dy);
        frame.offset(Math.max(0, -frame.left), Math.max(0, -frame.top));
        // The line before shifts right or down by any overshoot, this one left or up: a right edge
        // at 820 on an 800-wide bitmap moves back by 20. The frame is never wider than the bitmap,
        // so only one of the two applies on an axis.
        frame.offset(Math.min(0, bitmap.getWidth() - frame.right), Math.min(0, bitmap.getHeight() - frame.bottom));
        invalidate();
    }
}
