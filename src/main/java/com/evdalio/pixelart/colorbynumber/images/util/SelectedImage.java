package com.evdalio.pixelart.colorbynumber.images.util;

/**
 * An image on the device that the picker lists, known by its file path.
 */
public class SelectedImage {
    private final String path;

    public SelectedImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
