package com.evdalio.pixelart.colorbynumber.config;

/**
 * Values shared across the app.
 */
public class Constants {

    /**
     * The app's folder on external storage, appended to the storage root path; exported videos
     * are written into it. It is one level deep, so DirectoryUtils.createStorageDir can make it
     * with a single mkdir.
     */
    public static final String SANDBOX_FOLDER = "/PixelArt/";
}
