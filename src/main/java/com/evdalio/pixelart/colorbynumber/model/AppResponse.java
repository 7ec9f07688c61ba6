package com.evdalio.pixelart.colorbynumber.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of "ads_json": the promoted apps under "data".
 */
public class AppResponse {
    private List<App> data;

    public List<App> getData() {
        return this.data;
    }

    /**
     * One promoted app: its picture and its store package ("package" in the JSON, a Java keyword).
     */
    public static class App {
        private String link_image;
        @SerializedName("package")
        private String packageName;

        public String getLink_image() {
            return this.link_image;
        }

        public String getPackageName() {
            return this.packageName;
        }
    }
}
