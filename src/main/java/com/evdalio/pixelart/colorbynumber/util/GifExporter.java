/*
 * Builds looping animated GIFs in memory with one fixed frame delay and returns their bytes.
 * encodeBitmapList takes its frames from drawables by name. encodeColorFiles turns each text file
 * of color codes into a frame: readColorCodes parses the file and renderPixelGrid paints it as a
 * square grid. The rendered PNG is cached in app-private storage under the file name plus grid
 * width plus cell size, so later calls with the same inputs load the cache instead of repainting.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class GifExporter {

    public static byte[] encodeBitmapList(Context context, List<String> bitmapFilenames, int delay) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(outputStream);
        encoder.setRepeat(0);
        encoder.setDelay(delay);

        for (int i = 0; i < bitmapFilenames.size(); i++) {
            // Each drawable is downscaled toward a 30dp width by an integer factor.
            Bitmap bitmap = BitmapUtils.decodeResourceScaled(context, bitmapFilenames.get(i), CommonUtils.dpToPx(30.0F));
            encoder.addFrame(bitmap);
        }
        encoder.finish();

        return outputStream.toByteArray();
    }


    public static byte[] encodeColorFiles(Context context, int gridWidth, int pixelSize, File[] colorFiles, int delay) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(outputStream);
        encoder.setRepeat(0);
        encoder.setDelay(delay);

        for (int i = 0; i < colorFiles.length; i++) {
            String[] colors = readColorCodes(colorFiles[i]);
            // an unreadable file adds no frame
            if (colors == null) {
                continue;
            }
            // The gridWidth argument is replaced for each file, assuming a square grid: 1024 codes
            // give 32, and a count that is not a perfect square is truncated, so 1000 codes give
            // 31.
            gridWidth = (int) Math.sqrt(colors.length);

            // 9999 means: fit the grid into half of the usable screen width
            if (pixelSize == 9999) {
                // pixelSize is overwritten here, so only the first readable file resolves 9999 and
                // later files reuse that size. If the screen is 1080 px and 30dp is 90 px, a
                // 32-wide grid gives (1080-90)/32/2 = 15.47, truncated to 15.
                pixelSize = (int) ((float) (CommonUtils.getScreenWidth() - CommonUtils.dpToPx(30.0F)) / gridWidth / 2f);
            }

            if (FileUtils.fileExists(context, colorFiles[i].getName() + gridWidth + pixelSize)) {
                Bitmap bitmap = BitmapUtils.loadFileBitmap(colorFiles[i].getName() + gridWidth + pixelSize, context, 0);
                encoder.addFrame(bitmap);
            } else {

                // Names starting with ._ are skipped only when no cached bitmap exists for them.
                if (colorFiles[i].getName().startsWith("._")) {
                    continue;
                }

                Bitmap bitmap = renderPixelGrid(colors, gridWidth, pixelSize);
                encoder.addFrame(bitmap);
                // Without a context, the cache is written through the application instance
                // instead.
                if (context != null) {
                    BitmapUtils.saveBitmapToFile(context, colorFiles[i].getName() + gridWidth + pixelSize, bitmap);
                } else {
                    BitmapUtils.saveBitmapToFile(SandBoxDemoApplication.getInstance(), colorFiles[i].getName() + gridWidth + pixelSize, bitmap);
                }
            }
        }
        encoder.finish();

        return outputStream.toByteArray();
    }


    /**
     * Returns a new square bitmap with sides of width*pixelSize, white wherever no code is drawn.
     * Codes are placed row-major: with width 32, code 35 lands at column 3, row 1. Each code gets
     * a # prefix and goes to Color.parseColor, which throws IllegalArgumentException on an unknown
     * format.
     */
    public static Bitmap renderPixelGrid(String[] colors, int width, int pixelSize) {

        Bitmap bitmap = null;

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width * pixelSize, width * pixelSize, Bitmap.Config.ARGB_8888);
        }

        Paint colorPaint = new Paint();
        colorPaint.setStyle(Paint.Style.FILL);
        Canvas renderCanvas = new Canvas(bitmap);
        renderCanvas.drawColor(Color.WHITE);

        if (colors != null) {
            for (int i = 0; i < colors.length; ++i) {
                colorPaint.setColor(Color.parseColor("#" + colors[i]));

                int column = i % width;
                int row = i / width;
                renderCanvas.drawRect(column * pixelSize, row * pixelSize, column * pixelSize + pixelSize, row * pixelSize + pixelSize, colorPaint);
            }
        }

        return bitmap;
    }

    /**
     * Joins the file's lines into one space-separated list with one entry per line, and returns
     * null on any Throwable. An empty file yields one empty string, not an empty array.
     */
    public static String[] readColorCodes(File colorFile) {

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(colorFile)));
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = reader.readLine()) != null) {

                // move the leading six characters behind the rest of the code
                if (line.length() >= 8) {
                    text.append(line.substring(6) + line.substring(0, 6) + " ");
                } else {
                    text.append(line + " ");
                }

            }
            return text.toString().trim().split(" ");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
