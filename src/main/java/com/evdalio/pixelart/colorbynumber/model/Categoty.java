package com.evdalio.pixelart.colorbynumber.model;

/**
 * A picture category; its id is what getImageFromCategory takes.
 */
public class Categoty {
    private int id;
    private String name;
    private String link_image;

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLink_image() {
        return this.link_image;
    }
}
