/*
 * Pixel helpers and bitmap loading and saving for the coloring board. The grayscale conversion and
 * the color count treat pixels the same way: transparent pixels and pixels with every channel at
 * 250 or more count as white. Gray levels use the same rounded integer luma as getLuminance.
 * saveBitmapToFile and loadFileBitmap both take a plain file name in the app's private files
 * directory, so a bitmap written by one can be read back by the other.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Returns a new array of opaque gray ARGB pixels in row-major order (index y*width+x); the
     * source bitmap is only read.
     */
    public static int[] toGrayscalePixels(Bitmap src) {

        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        for (int i = 0; i < pixels.length; ++i) {

            // Transparent and near-white pixels (each channel 250 or more) become pure white
            // instead of black or a light gray.
            if (pixels[i] == Color.TRANSPARENT || Color.red(pixels[i]) >= 250 && Color.green(pixels[i]) >= 250 && Color.blue(pixels[i]) >= 250) {
                pixels[i] = Color.WHITE;
            } else {
                // The weights 77+150+29 sum to 256, so the shift divides by 256 and the added 128
                // rounds to nearest. White 255,255,255 gives 65408>>8 = 255, and pure red gives
                // 19763>>8 = 77.
                int y = ((Color.red(pixels[i]) * 77) + (Color.green(pixels[i]) * 150) + (Color.blue(pixels[i]) * 29) + 128) >> 8;
                pixels[i] = Color.argb(255, y, y, y);
            }

        }

        return pixels;
    }

    /**
     * Row-major copy of the ARGB pixels, in the same layout as toGrayscalePixels, so the two
     * arrays can be indexed together.
     */
    public static int[] getPixelArray(Bitmap src) {

        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        return pixels;
    }

    /**
     * Maps each ARGB color to its pixel count. Pixels equal to 0 (Color.TRANSPARENT), opaque white
     * and near-white pixels are left out, so those colors never get an entry.
     */
    public static SparseIntArray countColors(Bitmap src) {

        SparseIntArray colors = new SparseIntArray();
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] == Color.TRANSPARENT || pixels[i] == Color.WHITE) {
                continue;
            }

            if (Color.red(pixels[i]) >= 250 && Color.green(pixels[i]) >= 250 && Color.blue(pixels[i]) >= 250) {
                continue;
            }

            // SparseIntArray.get returns 0 for a missing key, so the first pixel of a color stores
            // 1.
            colors.put(pixels[i], colors.get(pixels[i]) + 1);

        }
        return colors;
    }

    /**
     * Same rounded 0 to 255 luma as toGrayscalePixels; alpha is ignored.
     */
    public static int getLuminance(int rgb) {
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        return (r * 77 + g * 150 + b * 29 + 128) >> 8;
    }

    /**
     * Writes the bitmap as PNG into the app-private files directory under fileName, deleting any
     * existing file first. Errors are only printed, so the method returns normally whether or not
     * the file was written.
     */
    public static void saveBitmapToFile(Context context, String fileName, Bitmap bitmapImage) {

        if (FileUtils.fileExists(context, fileName)) {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
            file.delete();
        }

        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Finds a drawable by name and decodes it twice. The first pass fills only outWidth; the
     * second downsamples by outWidth / width, so a 1000-wide image with target 300 uses 3. A width
     * larger than the image gives 0, which the decoder treats like 1, and width 0 throws
     * ArithmeticException.
     */
    public static Bitmap decodeResourceScaled(Context context, String filename, int width) {
        int imageId = context.getResources().getIdentifier(filename, "drawable", context.getPackageName());

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), imageId, options);
        options.inSampleSize = options.outWidth / width;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), imageId, options);
    }

    /**
     * Same two-pass scaling as decodeResourceScaled, applied to a stream; returns null if the
     * stream cannot be rewound.
     */
    public static Bitmap decodeStreamScaled(InputStream stream, int width) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // the bounds pass reads the stream, so the second pass starts again from the mark
        stream = new BufferedInputStream(stream);
        // Marking with the largest limit lets the buffer keep every byte the first pass reads, so
        // reset can rewind to the start.
        stream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(stream, null, options);
        options.inSampleSize = options.outWidth / width;
        options.inJustDecodeBounds = false;
        try {
            stream.reset();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return BitmapFactory.decodeStream(stream, null, options);
    }

    /**
     * Decodes a file from the app-private files directory, such as one written by
     * saveBitmapToFile; a sampleSize of 0 means full size. Any exception, including a missing
     * file, is swallowed and null is returned.
     */
    public static Bitmap loadFileBitmap(String fileName, Context context, int sampleSize) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        if (sampleSize != 0) {
            options.inSampleSize = sampleSize;
        } else {
            options.inSampleSize = 1;
        }

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(fileName);
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
        } catch (Exception e) {
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    /**
     * Decodes a file from the APK assets at full size. On an I/O failure, such as a missing asset,
     * the message is logged and null is returned.
     */
    public static Bitmap loadAssetBitmap(String filePath, Context context) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filePath);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            Log.d("dev==", e.getMessage() + "");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

}
