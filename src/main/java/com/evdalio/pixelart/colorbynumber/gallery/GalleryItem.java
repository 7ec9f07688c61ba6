/*
 * Plain holder for one gallery entry: a title and subtitle, a thumbnail drawable and the file path
 * it points to, each set and read through matching getters and setters with no checks.
 */
package com.evdalio.pixelart.colorbynumber.gallery;

import android.graphics.drawable.Drawable;

public class GalleryItem {
    private String title;
    private String subtitle;
    /**
     * Stays null until setThumbnail is called.
     */
    private Drawable thumbnail;

    private String filePath;

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }
}
