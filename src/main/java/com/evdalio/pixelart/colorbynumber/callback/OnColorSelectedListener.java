package com.evdalio.pixelart.colorbynumber.callback;

public interface OnColorSelectedListener {
    /**
     * Passes the kind of selection, the palette position, its colour and the number shown on it.
     */
    void onColorSelected(int type, int position, int color, int number);
}
