/*
 * Redraws a bitmap loaded by Glide as enlarged pixel art. Each source pixel becomes a filled
 * square, pixelWidth on a side, drawn on a white square canvas, and pure white pixels are skipped.
 * The square size comes from the screen width and the source width, not from the requested output
 * size.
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

public class PixelTransformation extends BitmapTransformation {
    String cacheKey;
    Context context;

    public PixelTransformation(Context context,String cacheKey) {
        super(context);
        this.cacheKey = cacheKey;
        this.context = context;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // outWidth and outHeight are not passed on, so the result's size depends only on the
        // screen width and the source bitmap.
        return drawPixelArt(pool,toTransform);
    }


    private Bitmap drawPixelArt(BitmapPool pool,Bitmap bitmap){
        if (bitmap == null)
            return null;
        int size = Math.min(bitmap.getWidth(),bitmap.getHeight());
        // Takes the screen width minus 30dp, divides it by the source width and halves it,
        // truncating. For example, with a 1080px screen, dpToPx(30f) returning 90 and a 33px-wide
        // source, the result is (990 / 33) / 2 = 15px per square.
        int pixelWidth = (int) ((CommonUtils.getScreenWidth()-CommonUtils.dpToPx(30f))/(float)bitmap.getWidth()/2);

        // The canvas side is the smaller source dimension times pixelWidth, so on a non-square
        // source the squares past that edge fall outside the canvas and are clipped.
        Bitmap output = Bitmap.createBitmap(size*pixelWidth,size*pixelWidth, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        int[] pixels = BitmapUtils.getPixelArray(bitmap);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Pixels are read row-major at j * width + i. Only exact Color.WHITE is skipped,
                // because the background is already white, so near-white pixels are still drawn.
                if (pixels[j * width + i] != Color.WHITE) {
                    paint.setColor(pixels[j * width + i]);
                    canvas.drawRect(i * pixelWidth, j * pixelWidth, i * pixelWidth + pixelWidth, j * pixelWidth + pixelWidth, paint);
                }
            }
        }
        return output;
    }

    @Override
    public String getId() {
        // The id is the class name, so Glide's cache sees every instance as the same
        // transformation.
        return getClass().getName();
    }
}
