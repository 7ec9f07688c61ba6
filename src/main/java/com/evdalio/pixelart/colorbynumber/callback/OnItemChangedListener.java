package com.evdalio.pixelart.colorbynumber.callback;

/**
 * Listener invoked when an item is changed.
 */
public interface OnItemChangedListener {
    /**
     * oldItem is an untyped Object, so it must be cast before use.
     */
    void onItemChanged(int type, Object oldItem, int oldIndex, int newIndex);
}
