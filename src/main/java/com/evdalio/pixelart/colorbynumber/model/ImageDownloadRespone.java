package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of getImageFromCategory: the category's pictures under "data".
 */
public class ImageDownloadRespone {
    private List<ImageDownload> data;

    public List<ImageDownload> getData() {
        return this.data;
    }
}
