/*
 * Encodes frames drawn by a FrameListener into an H.264 MP4 file. encode holds the instance lock
 * and loops: it locks the encoder's input Surface canvas, lets the listener draw, posts the frame,
 * then drains one output buffer. The first format change adds the muxer track and starts the
 * muxer. Each encoded sample after that is written with a timestamp advanced by frameDurationUs.
 * The loop exits only when stopRequested becomes true, set by stop(), setStopRequested or, in mode
 * 2, after totalFrames samples. stop() raises the flag, then takes the lock to release the codec
 * and muxer.
 */
package com.evdalio.pixelart.colorbynumber.video;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoEncoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int TIMEOUT_US = 20 * 1000; // 20 miliseconds
    private int bitrate = 2500000;
    private int frameRate = 30;
    private int iFrameInterval = 1;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private boolean encoderStarted, muxerStarted;
    private volatile boolean stopRequested;
    private int frameCount = 0;
    private FrameListener listener;
    private int frameDurationUs;
    private int mode; // 2: stop and release after the requested duration has been written
    private long presentationTimeUs;

    public VideoEncoder(FrameListener listener, int mode) {
        this.listener = listener;
        frameCount = 0;
        // Uses the frameRate at construction time: 1,000,000 * 0.125 / 30 = 4166.67, truncated to
        // 4166µs. Each frame therefore advances the timestamp by an eighth of a real 30fps frame,
        // and a later setFrameRate does not change this value.
        frameDurationUs = (int) (1000000 * 0.125 / frameRate);
        this.mode = mode;
    }

    /**
     * Replaces the per-sample timestamp step; a sample's time is the running sum of these steps.
     */
    public void setFrameDurationUs(int frameDurationUs) {
        this.frameDurationUs = frameDurationUs;
    }

    /**
     * Only negative values are rejected here; zero passes all three checks.
     */
    public synchronized void encode(float videoDuration, int videoWidth, int videoHeight, String outputFile) {
        if (videoDuration < 0) {
            listener.onError("Invalid video duration, should greater than 0");
            return;
        }
        if (videoWidth < 0) {
            listener.onError("Invalid video width, should greater than 0");
            return;
        }
        if (videoHeight < 0) {
            listener.onError("Invalid video height, should greater than 0");
            return;
        }
        if (outputFile == null || outputFile.equals("")) {
            listener.onError("Invalid video saved path, should not be null");
            return;
        }
        // Truncated. For example, 30fps * 2.5s = 75 frames. In mode 2 this many written samples
        // ends the loop.
        int totalFrames = (int) (frameRate * videoDuration);

        // frameCount and presentationTimeUs are not reset, so they carry over from an earlier
        // encode on the same instance. stopRequested is not cleared either: once set, a later call
        // leaves its loop before drawing unless setStopRequested(false) runs first.
        muxer = null;
        encoder = null;
        int videoTrackIndex = -1;
        muxerStarted = encoderStarted = false;
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);

            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Input arrives through a Surface, so no input buffers are queued by hand.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

            try {
                encoder.configure(
                        videoFormat,
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                throw ex;
            }

            // MediaCodec requires the input surface to be created after configure and before
            // start.
            Surface inputSurface = encoder.createInputSurface();
            encoder.start();
            encoderStarted = true;
            // The buffer array is refreshed when INFO_OUTPUT_BUFFERS_CHANGED arrives, because
            // indexes refer to the current array.
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (true) {
                if (stopRequested) {
                    break;
                }

                // The canvas covers the whole frame. It must be posted with unlockCanvasAndPost
                // before the encoder receives the frame.
                Canvas frameCanvas = inputSurface.lockCanvas(new Rect(0, 0, videoWidth, videoHeight));

                listener.drawFrame(frameCanvas);

                // frameCount counts written samples, not drawn frames, so progress lags. For
                // example, 15 of 75 shows "20%".
                listener.onProgress(((int) (((float) frameCount) / totalFrames * 100)) + "%");

                inputSurface.unlockCanvasAndPost(frameCanvas);

                // Only one output buffer is drained per drawn frame, waiting at most 20ms, so
                // output can trail input by several frames.
                int encoderStatus = encoder.dequeueOutputBuffer(info, TIMEOUT_US);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    Log.d(TAG, "no output from encoder available");

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder

                    encoderOutputBuffers = encoder.getOutputBuffers();
                    Log.d(TAG, "encoder output buffers changed");
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    if (muxerStarted) {
                        fail("format changed twice");
                    }
                    // The output format carries the codec-specific data the muxer needs. The track
                    // must be added and the muxer started before any writeSampleData call.
                    MediaFormat newFormat = encoder.getOutputFormat();

                    // now that we have the output format, start the muxer
                    videoTrackIndex = muxer.addTrack(newFormat);

                    muxer.start();
                    muxerStarted = true;

                } else if (encoderStatus < 0) {
                    fail("unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);
                } else { // encoderStatus >= 0
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        fail("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        // Zeroing the size skips the write below, but the buffer is still
                        // released.
                        info.size = 0;
                    }
                    if (info.size != 0) {
                        if (!muxerStarted) {
                            fail("media muxer hasn't started");
                        }

                        // Timestamps are assigned here, not taken from the encoder. The first
                        // sample lands at frameDurationUs, for example 4166, then 8332, 12498.
                        presentationTimeUs += frameDurationUs;
                        info.presentationTimeUs = presentationTimeUs;

                        if (videoTrackIndex == -1) fail("media video track not set yet");

                        muxer.writeSampleData(videoTrackIndex, encodedData, info);
                        ++frameCount;

                        // in mode 2, stop once the last frame has been written
                        if (mode == 2 && frameCount >= totalFrames) {
                            Log.v("testing", "nu " + totalFrames);
                            // The loop checks the flag at its top, so no further frame is drawn.
                            stopRequested = true;
                        }
                    }
                    encoder.releaseOutputBuffer(encoderStatus, false);
                }
            }
            // Only mode 2 releases resources here; in other modes the encoder and muxer stay open
            // until stop() runs.
            if (mode == 2) {
                if (encoder != null) {
                    if (encoderStarted) encoder.stop();
                    encoder.release();
                }
                if (muxer != null) {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                }
                encoderStarted = muxerStarted = false;
            }

            listener.onFinished();
        } catch (Exception ex) {
            Log.e(TAG, "Encoding exception: " + ex.toString());
            Log.d("cjy==error", "" + frameCount);
            Log.d("cjy==err", "" + totalFrames);
            Log.d("cjy==presentationTimeUs", "" + presentationTimeUs);
            listener.onError(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void stop() {
        // The flag is set before taking the lock so that a running encode, which holds the lock,
        // can see it and return. The volatile field makes the write visible to that thread.
        stopRequested = true;
        // A running encode holds the lock until its loop has seen the request.
        synchronized (this) {
            if (encoder != null) {
                if (encoderStarted) encoder.stop();
                encoder.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
        // Called after release, in addition to the onFinished that encode sends when its loop
        // ends.
        listener.onFinished();
    }


    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Generates the presentation time for frame N, in microseconds.
     */
    private static long computeFrameTimeUs(final int n_frame, final int framePerSec) {
        // Example: frame 45 at 30fps gives 1,000,000 * 45 / 30 = 1,500,000µs. The product is
        // computed in int.
        return 1000000 * n_frame / framePerSec;
    }

    private static void fail(String message) {
        // Inside encode, this exception reaches the catch block and is reported to the listener
        // through onError.
        throw new RuntimeException(message);
    }

    public void setFrameRate(int frameRate) {
        // Affects the totalFrames count and the KEY_FRAME_RATE of the next encode, but not
        // frameDurationUs, which is fixed in the constructor.
        this.frameRate = frameRate;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

}
