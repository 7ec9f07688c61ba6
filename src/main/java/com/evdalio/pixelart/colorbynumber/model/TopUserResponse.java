package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of getTopUser: the leaderboard under "data".
 */
public class TopUserResponse {
    private List<TopUserItem> data;

    public List<TopUserItem> getData() {
        return this.data;
    }
}
