package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of "data_app": one entry per app under "data".
 */
public class DataResponse {
    private List<Data> data;

    public List<Data> getData() {
        return this.data;
    }
}
