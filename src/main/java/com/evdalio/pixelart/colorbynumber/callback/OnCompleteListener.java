/*
 * Callback interface with a single no-argument onComplete notification method.
 */
package com.evdalio.pixelart.colorbynumber.callback;

public interface OnCompleteListener {
    void onComplete();
}
