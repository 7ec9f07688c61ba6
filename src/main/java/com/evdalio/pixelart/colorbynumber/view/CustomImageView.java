/*
 * Draws a round color swatch: a circle in the set color with either a center dot when clicked or a
 * centered count number, plus an optional gray-rimmed ring for the selected state. Only setClick
 * calls invalidate, so after the other setters callers must trigger the redraw themselves.
 */
package com.evdalio.pixelart.colorbynumber.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdalio.pixelart.colorbynumber.R;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;

public class CustomImageView extends ImageView {

  private Paint mDotPaint;
  private Paint mColorPaint;
  private Paint mEmptyPaint;

  private boolean click = false;
  private boolean finish;
  private boolean drawColor = true;
  private boolean drawSelectColor = false;
  /**
   * Read once from the circleBorderWidth attribute, falling back to 18 when the attribute is
   * absent.
   */
  private final float borderWidth;
  private int count;
  private Rect bounds;
  private Paint textPaint;
  private Paint.FontMetricsInt fontMetrics;

  public CustomImageView(Context context) {
    this(context, null);
  }

  public CustomImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    mDotPaint = new Paint();
    mDotPaint.setColor(Color.WHITE);
    mDotPaint.setDither(true);
    mDotPaint.setStrokeWidth(1f);
    mDotPaint.setStyle(Paint.Style.FILL);

    mColorPaint = new Paint();
    mColorPaint.setColor(Color.WHITE);
    mColorPaint.setDither(true);
    mColorPaint.setStrokeWidth(1f);
    mColorPaint.setStyle(Paint.Style.FILL);

    mEmptyPaint = new Paint();
    mEmptyPaint.setStyle(Paint.Style.FILL);
    mEmptyPaint.setColor(Color.GRAY);

    TypedArray typedArray = context
        .obtainStyledAttributes(attrs, R.styleable.circleColorView);
    borderWidth = typedArray
        .getDimension(R.styleable.circleColorView_circleBorderWidth, 18);
    typedArray.recycle();

    bounds = new Rect(0, 0, 0, 0);
    textPaint = new TextPaint();
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);

  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (drawColor) {
      // The text size is half the view width, so the count scales with the swatch.
      textPaint.setTextSize(getWidth() / 2);
      bounds.set(0, 0, getWidth(), getHeight());
      fontMetrics = textPaint.getFontMetricsInt();
      // Centers the text vertically, since top is negative and bottom positive. Example: height
      // 100, top −28, bottom 7 gives (100 − 7 + 28) / 2 = 60.
      int baselineY = (bounds.bottom + bounds.top - fontMetrics.bottom - fontMetrics.top) / 2;

      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mColorPaint);
      if (click) {
        // An 8 dp white dot marks the clicked swatch and replaces the count.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, CommonUtils.dpToPx(8), mDotPaint);
      } else {

        // The count is hidden once finished or when it is zero.
        if (!finish && count != 0) {
          canvas.drawText(String.valueOf(count), bounds.centerX(), baselineY, textPaint);
        }
      }
    }
    // Drawn over the color circle: a full gray disc, then the color circle 2 dp smaller, which
    // leaves a 2 dp gray rim.
    if (drawSelectColor) {
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mEmptyPaint);
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - CommonUtils.dpToPx(2),
          mColorPaint);
    }
  }

  public void setDrawSelectColor(boolean drawSelectColor) {
    this.drawSelectColor = drawSelectColor;
  }

  public void setClick(boolean click) {
    this.click = click;
    invalidate();
  }

  public void setColor(int color) {
    // Gray alone switches to a 1 px stroke outline instead of a filled disc.
    if (color == Color.GRAY) {
      mColorPaint.setStyle(Paint.Style.STROKE);
    } else {
      mColorPaint.setStyle(Paint.Style.FILL);
    }
    mColorPaint.setColor(color);
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setDrawColor(boolean drawColor) {
    this.drawColor = drawColor;
  }

  public int getCount() {
    return count;
  }

  public void setFinish(boolean finish) {
    this.finish = finish;
  }
}
