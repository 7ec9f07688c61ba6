package com.evdalio.pixelart.colorbynumber.model;

/**
 * A posted picture. Counts come as strings, ready for a TextView; users is the poster's profile.
 */
public class Image {
    private int id;
    private String link_image;
    private String username;
    private String userId;
    private String likeCount;
    private String commenCount;
    private String tag;
    private User users;

    public int getId() {
        return this.id;
    }

    public String getLink_image() {
        return this.link_image;
    }

    public String getUsername() {
        return this.username;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getLikeCount() {
        return this.likeCount;
    }

    public String getCommenCount() {
        return this.commenCount;
    }

    public String getTag() {
        return this.tag;
    }

    public User getUsers() {
        return this.users;
    }

    /**
     * The poster's name and avatar URL (null when the poster has none).
     */
    public static class User {
        private String userName;
        private String link_profile;

        public String getUserName() {
            return this.userName;
        }

        public String getLink_profile() {
            return this.link_profile;
        }
    }
}
