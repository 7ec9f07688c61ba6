// A stand-in for the device's video encoder, which Robolectric lacks: a shadow of MediaCodec.
package stubshadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * A stand-in for the device's video encoder (android.media.MediaCodec), which Robolectric lacks:
 * its own MediaCodec shadow has no input surface. Register it with
 * {@code @Config(shadows = ShadowVideoCodec.class)}.
 *
 * <p>It gives the encoder an input surface whose canvas is a bitmap of the configured size. Like a
 * device encoder it first reports its output format, then hands out one output sample for each
 * frame posted to the surface; a sample holds the frame's number and the colour at its centre, so
 * the muxer (Robolectric's MediaMuxer shadow) writes a file that grows with every frame.
 */
@Implements(MediaCodec.class)
public class ShadowVideoCodec {
    private static final int SAMPLE_SIZE = 8;

    private MediaFormat format;
    private InputSurface inputSurface;
    private final ByteBuffer[] outputBuffers = {ByteBuffer.allocate(SAMPLE_SIZE)};
    private boolean formatReported;
    private int samplesHanded;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = new InputSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        return inputSurface;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return outputBuffers;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME),
                format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        if (samplesHanded == inputSurface.posted) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        ByteBuffer sample = outputBuffers[0];
        sample.clear();
        sample.putInt(samplesHanded);
        sample.putInt(inputSurface.bitmap.getPixel(inputSurface.bitmap.getWidth() / 2, inputSurface.bitmap.getHeight() / 2));
        sample.flip();
        info.set(0, SAMPLE_SIZE, 0, samplesHanded == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        samplesHanded++;
        return 0;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
    }

    @Implementation
    protected void stop() {
    }

    @Implementation
    protected void release() {
    }

    /** The encoder's input: frames are drawn into a bitmap and counted when posted. */
    private static class InputSurface extends Surface {
        final Bitmap bitmap;
        final Canvas canvas;
        int posted;

        InputSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    }
}
