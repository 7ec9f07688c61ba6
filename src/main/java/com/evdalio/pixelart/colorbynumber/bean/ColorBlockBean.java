package com.evdalio.pixelart.colorbynumber.bean;

/**
 * One colour number's block: its colour and how many cells carry its number.
 */
public class ColorBlockBean {
    private int color;
    private int blockCount;

    public ColorBlockBean(int color, int blockCount) {
        this.color = color;
        this.blockCount = blockCount;
    }

    public int getColor() {
        return color;
    }

    public int getBlockCount() {
        return blockCount;
    }
}
