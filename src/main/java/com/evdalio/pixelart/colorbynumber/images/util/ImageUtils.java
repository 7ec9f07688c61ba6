package com.evdalio.pixelart.colorbynumber.images.util;

import android.content.Context;
import android.net.Uri;

import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import java.io.File;

/**
 * The folder the crop screen writes its squares to, in the app's private files.
 */
public class ImageUtils {
    private static final String CROP_FOLDER = "avatar";

    public static File getCropDir(Context context) {
        return new File(context.getFilesDir(), CROP_FOLDER);
    }

    /**
     * Makes the crop folder and removes earlier crops from it, all but the one the stored avatar
     * points at, which the profile still shows.
     */
    public static void prepare(Context context) {
        File dir = getCropDir(context);
        if (!dir.isDirectory()) {
            dir.mkdirs();
            return;
        }
        String avatar = AppPreferences.getInstance().getAvatar();
        String keep = avatar.length() > 0 ? Uri.parse(avatar).getPath() : null;
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getAbsolutePath().equals(keep)) {
                file.delete();
            }
        }
    }
}
