package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of the post lists (all, followed, by tag, ...): the posts under "data".
 */
public class ImageReponse {
    private List<Image> data;

    public List<Image> getData() {
        return this.data;
    }
}
