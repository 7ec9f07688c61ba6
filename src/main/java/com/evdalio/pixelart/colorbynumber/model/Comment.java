package com.evdalio.pixelart.colorbynumber.model;

/**
 * One comment on a picture, with its writer's name and id.
 */
public class Comment {
    private String comment;
    private String username;
    private String user_id;

    public String getComment() {
        return this.comment;
    }

    public String getUsername() {
        return this.username;
    }

    public String getUser_id() {
        return this.user_id;
    }
}
