/*
 * Callback interface with a single no-argument onAction notification method.
 */
package com.evdalio.pixelart.colorbynumber.callback;

public interface OnActionListener {
    void onAction();
}
