/*
 * Holds one cell of a picture. Colour number, original and gray colours, index, rect and position
 * are fixed at construction. The draw colour, the click flag and the four neighbour numbers have
 * setters and can change later.
 */
package com.evdalio.pixelart.colorbynumber.bean;

import android.graphics.RectF;

/**
 * One cell of a picture: its colour number (0 for none), its colour, gray hint and current draw
 * colour (0 unpainted, WHITE erased), its rect in picture coordinates, and the numbers of its four
 * neighbours (set on unnumbered cells only, for their borders).
 */
public class ColorBean {
    private int colorNum;
    private int originalColor;
    private int grayColor;
    private int index;
    /**
     * This is the only colour that changes after construction. It holds 0 until the cell is
     * painted.
     */
    private int drawColor;
    /**
     * The getter returns this same RectF object, so a caller that changes it moves this cell's
     * rect.
     */
    private RectF colorRect;
    private float x;
    private float y;
    /**
     * The click flag starts false and changes only through setClick.
     */
    private boolean click;
    /**
     * The neighbour numbers stay 0 until their setters are called.
     */
    private int colorNumLeft;
    private int colorNumRight;
    private int colorNumTop;
    private int colorNumBottom;

    /**
     * The constructor leaves click false and all four neighbour numbers at 0.
     */
    public ColorBean(int colorNum, int originalColor, int grayColor, int index, int drawColor, RectF colorRect, float x, float y) {
        this.colorNum = colorNum;
        this.originalColor = originalColor;
        this.grayColor = grayColor;
        this.index = index;
        this.drawColor = drawColor;
        this.colorRect = colorRect;
        this.x = x;
        this.y = y;
    }

    public int getColorNum() {
        return colorNum;
    }

    public int getOriginalColor() {
        return originalColor;
    }

    public int getGrayColor() {
        return grayColor;
    }

    public int getIndex() {
        return index;
    }

    public int getDrawColor() {
        return drawColor;
    }

    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
    }

    public RectF getColorRect() {
        return colorRect;
    }

    public boolean isClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    public int getColorNumLeft() {
        return colorNumLeft;
    }

    public void setColorNumLeft(int colorNumLeft) {
        this.colorNumLeft = colorNumLeft;
    }

    public int getColorNumRight() {
        return colorNumRight;
    }

    public void setColorNumRight(int colorNumRight) {
        this.colorNumRight = colorNumRight;
    }

    public int getColorNumTop() {
        return colorNumTop;
    }

    public void setColorNumTop(int colorNumTop) {
        this.colorNumTop = colorNumTop;
    }

    public int getColorNumBottom() {
        return colorNumBottom;
    }

    public void setColorNumBottom(int colorNumBottom) {
        this.colorNumBottom = colorNumBottom;
    }
}
