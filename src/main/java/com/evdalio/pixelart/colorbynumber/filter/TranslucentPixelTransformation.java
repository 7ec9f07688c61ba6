/*
 * Draws the same enlarged pixel grid as the opaque pixel-art transformation, but from grayscale
 * pixels, with every square painted at alpha 120. The result is a faint gray template on white.
 * Square size is screen width minus 30dp, divided by the source width and halved.
 */
package com.evdalio.pixelart.colorbynumber.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evdalio.pixelart.colorbynumber.util.BitmapUtils;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;

public class TranslucentPixelTransformation extends BitmapTransformation {
    String cacheKey;
    Context context;

    public TranslucentPixelTransformation(Context context, String cacheKey) {
        super(context);
        this.cacheKey = cacheKey;
        this.context = context;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // The requested outWidth and outHeight are not used; the size comes from the screen and
        // source dimensions.
        return drawPixelArt(pool,toTransform);
    }

    private Bitmap drawPixelArt(BitmapPool pool,Bitmap bitmap){
        if (bitmap == null)
            return null;
        int size = Math.min(bitmap.getWidth(),bitmap.getHeight());
        // Example: a 1080px screen, 90px for 30dp and a 36px-wide source give (990 / 36) / 2 =
        // 13.75, truncated to 13px squares.
        int pixelWidth = (int) ((CommonUtils.getScreenWidth()-CommonUtils.dpToPx(30f))/(float)bitmap.getWidth()/2);

        Bitmap output = Bitmap.createBitmap(size*pixelWidth,size*pixelWidth, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        // The white test below still compares against exact Color.WHITE, so only grayscale pixels
        // that come back fully white are skipped.
        int[] pixels = BitmapUtils.toGrayscalePixels(bitmap);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (pixels[j * width + i] != Color.WHITE) {
                    paint.setColor(pixels[j * width + i]);
                    // This must follow setColor, because setColor replaces the alpha with the
                    // color's own. 120 of 255 is about 47% opacity over the white background.
                    paint.setAlpha(120);
                    canvas.drawRect(i * pixelWidth, j * pixelWidth, i * pixelWidth + pixelWidth, j * pixelWidth + pixelWidth, paint);
                }
            }
        }
        return output;
    }


    @Override
    public String getId() {
        // Every instance reports the same id, the class name, to Glide's cache.
        return getClass().getName();
    }
}
