/*
 * Holds one leaderboard entry from getTopUser's "data": the user's id, name, score and avatar URL,
 * each kept as a string and read through a getter.
 */
package com.evdalio.pixelart.colorbynumber.model;

/**
 * One leaderboard row.
 */
public class TopUserItem {
    private String userId;
    private String userName;
    private String score;
    private String link_profile;

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getScore() {
        return this.score;
    }

    public String getLink_profile() {
        return this.link_profile;
    }
}
