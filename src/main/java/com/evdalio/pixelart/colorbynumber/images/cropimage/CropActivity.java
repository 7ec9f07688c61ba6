/*
 * Lets the user cut a square out of an image file and hands it back to the caller. onCreate
 * decodes the path from the intent at a reduced size and gives the bitmap to CropView. The done
 * button runs saveCrop, which takes CropView's square, caps it at MAX_OUTPUT, writes it as a JPEG
 * into ImageUtils.getCropDir and finishes with that file's Uri.
 */
package com.evdalio.pixelart.colorbynumber.images.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.evdalio.pixelart.colorbynumber.images.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * Crops the image whose path comes in the extra "test" to a square. Confirming writes the square
 * to a JPEG in the crop folder and returns RESULT_OK with that file's Uri as data; cancelling, or
 * an image that can't be read, returns RESULT_CANCELED.
 */
public class CropActivity extends AppCompatActivity {
    /**
     * Callers must put the image's file path under this key.
     */
    public static final String EXTRA_PATH = "test";
    /** Longest side the image is decoded to, and the largest square written. */
    private static final int MAX_DECODE = 1024;
    private static final int MAX_OUTPUT = 512;

    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setTitle(R.string.crop_images);
        cropView = (CropView) findViewById(R.id.crop_view);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        Bitmap bitmap = path == null ? null : decode(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_unreadable, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView.setImageBitmap(bitmap);
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    /**
     * Decodes in two passes: the first reads only the size, the second picks a power-of-two sample
     * so the longer side ends at most MAX_DECODE. For a 3000x2000 image, 3000 and 1500 are over
     * 1024 but 750 is not, so inSampleSize is 4 and the bitmap comes out about 750x500.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(path, bounds);
        // A missing file, or one BitmapFactory can't read, leaves no positive size, and the caller
        // treats the null as unreadable.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE) {
            options.inSampleSize *= 2;
        }
        return decodeStream(path, options);
    }

    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private void saveCrop() {
        Bitmap square = cropView.getCroppedBitmap();
        // The square is as wide as it is tall, so checking the width covers both sides; smaller
        // crops are written at their own size.
        if (square.getWidth() > MAX_OUTPUT) {
            square = Bitmap.createScaledBitmap(square, MAX_OUTPUT, MAX_OUTPUT, true);
        }
        File dir = ImageUtils.getCropDir(this);
        // The folder may not exist yet; the time in the name gives each save its own file.
        dir.mkdirs();
        File file = new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.crop_unsaved, Toast.LENGTH_SHORT).show();
            // On a write error the screen stays open so the user can try again.
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
