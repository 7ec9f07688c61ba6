package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of getUserFollow: the ids of the users that user follows, under "data".
 */
public class UserFollowResponse {
    private List<String> data;

    public List<String> getData() {
        return this.data;
    }
}
