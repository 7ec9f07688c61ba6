package com.evdalio.pixelart.colorbynumber.callback;

/**
 * Listener invoked when an item is selected or changes.
 */
public interface OnIndexSelectedListener {
    /**
     * The index is a plain int and this type does not check its range.
     */
    void onIndexSelected(int index);
}
