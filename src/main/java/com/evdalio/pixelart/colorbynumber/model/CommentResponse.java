package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of getCommentByImage: the picture's comments under "data".
 */
public class CommentResponse {
    private List<Comment> data;

    public List<Comment> getData() {
        return this.data;
    }
}
