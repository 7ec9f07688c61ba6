package com.evdalio.pixelart.colorbynumber.model;

/**
 * One app's entry in "data_app": active is "yes" while the app is live; change is the text
 * shown to users of an app that is not.
 */
public class Data {
    private String packageName;
    private String active;
    private String change;

    public String getPackageName() {
        return this.packageName;
    }

    public String getActive() {
        return this.active;
    }

    public String getChange() {
        return this.change;
    }
}
