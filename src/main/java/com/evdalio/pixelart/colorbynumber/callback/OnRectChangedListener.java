package com.evdalio.pixelart.colorbynumber.callback;

public interface OnRectChangedListener {
    /**
     * Passes the new edges in left, top, right, bottom order, with no view.
     */
    void onRectChanged(int left, int top, int right, int bottom);
}
