/*
 * Callback receiving a child View with its new left, top, right and bottom.
 */
package com.evdalio.pixelart.colorbynumber.callback;

import android.view.View;

public interface OnBoundsChangedListener {
    void onBoundsChanged(View child, int left, int top, int right, int bottom);
}
