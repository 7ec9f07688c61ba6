package com.evdalio.pixelart.colorbynumber.model;

import java.util.List;

/**
 * Body of a user's picture lists (uploaded or liked): the pictures under "data" and the
 * profile's counts as strings, with the avatar URL in link_profile.
 */
public class UserRespone {
    private List<Image> data;
    private String totalImage;
    private String total_followed;
    private String totalLike;
    private String totalLikeImage;
    private String link_profile;

    public List<Image> getData() {
        return this.data;
    }

    public String getTotalImage() {
        return this.totalImage;
    }

    public String getTotal_followed() {
        return this.total_followed;
    }

    public String getTotalLike() {
        return this.totalLike;
    }

    public String getTotalLikeImage() {
        return this.totalLikeImage;
    }

    public String getLink_profile() {
        return this.link_profile;
    }
}
