package com.evdalio.pixelart.colorbynumber.util;

import android.content.Context;

public class FileUtils {

    /**
     * Whether the app's private files folder holds a file of that name.
     */
    public static boolean fileExists(Context context, String fileName) {
        return context.getFileStreamPath(fileName).exists();
    }
}
