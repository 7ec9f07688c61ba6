/*
 * Defines the greenDAO entity that UserColorPropertyDao maps to a table row. There is one field
 * per column, with a plain getter and setter for each. Two constructors are provided: the full one
 * takes every column, and the short one leaves the id null so that inserting the row assigns it.
 */
package com.evdalio.pixelart.colorbynumber.databaseAPI.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One saved work: the "…finish" image's name, the cell colours and the fill order as JSON, and
 * who saved it. Mapped to USER_COLOR_PROPERTY by UserColorPropertyDao.
 */
@Entity
public class UserColorProperty {
    /**
     * The id stays null until the row is inserted, and the database then assigns it by
     * autoincrement.
     */
    @Id(autoincrement = true)
    private Long id;
    private String originalFilePath;
    private String colorJson;
    private boolean isOnLine;
    private boolean isSale;
    private String owner;
    private String clickJson;
    private String bitmapId;

    /**
     * The short constructor takes its arguments in a different order from the full one: isOnLine
     * comes first, and bitmapId comes before clickJson. Swapping two String arguments compiles
     * without error but stores each value in the other column.
     */
    public UserColorProperty(boolean isOnLine, String originalFilePath, String colorJson, boolean isSale,
                             String owner, String bitmapId, String clickJson) {
        // Passing a null id marks this as a new row.
        this(null, originalFilePath, colorJson, isOnLine, isSale, owner, clickJson, bitmapId);
    }

    /**
     * This constructor's argument order matches the field order.
     */
    public UserColorProperty(Long id, String originalFilePath, String colorJson, boolean isOnLine,
                             boolean isSale, String owner, String clickJson, String bitmapId) {
        this.id = id;
        this.originalFilePath = originalFilePath;
        this.colorJson = colorJson;
        this.isOnLine = isOnLine;
        this.isSale = isSale;
        this.owner = owner;
        this.clickJson = clickJson;
        this.bitmapId = bitmapId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOriginalFilePath() {
        return this.originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public String getColorJson() {
        return this.colorJson;
    }

    public void setColorJson(String colorJson) {
        this.colorJson = colorJson;
    }

    /**
     * The getter is named getIsOnLine, not isOnLine, following the field name.
     */
    public boolean getIsOnLine() {
        return this.isOnLine;
    }

    public void setIsOnLine(boolean isOnLine) {
        this.isOnLine = isOnLine;
    }

    public boolean getIsSale() {
        return this.isSale;
    }

    public void setIsSale(boolean isSale) {
        this.isSale = isSale;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getClickJson() {
        return this.clickJson;
    }

    public void setClickJson(String clickJson) {
        this.clickJson = clickJson;
    }

    public String getBitmapId() {
        return this.bitmapId;
    }

    public void setBitmapId(String bitmapId) {
        this.bitmapId = bitmapId;
    }
}
