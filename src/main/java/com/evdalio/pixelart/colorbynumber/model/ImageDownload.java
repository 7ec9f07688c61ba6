package com.evdalio.pixelart.colorbynumber.model;

/**
 * A picture of a category; filename is the URL of its PNG.
 */
public class ImageDownload {
    private int id;
    private String filename;
    private String category;
    private String type;

    public ImageDownload(int id, String filename, String category, String type) {
        this.id = id;
        this.filename = filename;
        this.category = category;
        this.type = type;
    }

    public String getFilename() {
        return this.filename;
    }
}
