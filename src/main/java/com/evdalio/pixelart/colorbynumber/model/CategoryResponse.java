package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of getCategories: the categories under "data".
 */
public class CategoryResponse {
    private List<Categoty> data;

    public List<Categoty> getData() {
        return this.data;
    }
}
