/*
 * Creates directories under the external storage root and swallows every exception. File.mkdir
 * makes only the last path segment, so createStarColoringCacheDirs builds its nested path one
 * level at a time from the outermost folder down. Reordering those steps would leave the inner
 * folders uncreated; folders that already exist are left alone.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.os.Environment;

import com.evdalio.pixelart.colorbynumber.config.Constants;

import java.io.File;

public class DirectoryUtils {

    public static void createStorageDir() {
        File dir = null;
        try {
            // The folder constant is joined to the root as plain text, so it must start with a
            // separator. Its parent must already exist, because mkdir creates only one level.
            dir = new File(Environment.getExternalStorageDirectory() + Constants.SANDBOX_FOLDER);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception e) {
        }

    }

    public static void createStarColoringCacheDirs() {
        File dir = null;
        try {
            dir = new File(Environment.getExternalStorageDirectory() + "/Android/");
            if (!dir.exists()) {
                dir.mkdir();

            }

            dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.example.starcoloring/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.example.starcoloring/cache/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.example.starcoloring/cache/video/");
            if (!dir.exists()) {
                dir.mkdir();
            }


        } catch (Exception e) {
        }

    }
}
