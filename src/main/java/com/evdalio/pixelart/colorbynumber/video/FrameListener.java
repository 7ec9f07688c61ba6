/*
 * Callbacks VideoEncoder uses to draw each frame and to report progress, completion and errors.
 */
package com.evdalio.pixelart.colorbynumber.video;

import android.graphics.Canvas;

public interface FrameListener {
    public void drawFrame(Canvas dstCanvas);

    public void onFinished();

    public void onProgress(String progress);

    public void onError(String msg);
}
