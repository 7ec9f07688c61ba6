/*
 * Draws a horizontal bar, centred vertically, that grows from the left edge to the full width over
 * one second after startLoading, then notifies the listener. A ValueAnimator moves progress from 0
 * to 1 and invalidates on each frame, and onDraw scales the bar's width by progress. The view asks
 * for a 64dp height and takes the width its parent offers.
 */
package com.evdalio.pixelart.colorbynumber.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * The feed's loading row: a bar that fills across the row once, then tells the listener.
 */
public class LoadingImageView extends View {

    private static final long DURATION_MS = 1000;
    private static final int HEIGHT_DP = 64;
    private static final int BAR_DP = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fraction of the width covered, from 0 before loading to 1 at the end.
     */
    private float progress;
    private OnLoadingFinishedListener onLoadingFinishedListener;

    public LoadingImageView(Context context) {
        super(context);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setOnLoadingFinishedListener(OnLoadingFinishedListener onLoadingFinishedListener) {
        this.onLoadingFinishedListener = onLoadingFinishedListener;
    }

    public void startLoading() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the animated fraction and redraws; onDraw reads it.
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is optional; without one the animation just ends.
                if (onLoadingFinishedListener != null) {
                    onLoadingFinishedListener.onLoadingFinished();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 64dp in pixels: at density 2.0 that is 128px, which resolveSize caps to an AT_MOST limit
        // or replaces with an EXACTLY size.
        int height = (int) (HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bar = BAR_DP * getResources().getDisplayMetrics().density;
        // With a 4dp bar at density 2.0 (8px) in a 128px-high view, top is 60 and the bar spans y
        // 60 to 68; its width is the view width times progress.
        float top = (getHeight() - bar) / 2;
        canvas.drawRect(0, top, getWidth() * progress, top + bar, paint);
    }

    public interface OnLoadingFinishedListener {
        void onLoadingFinished();
    }
}
