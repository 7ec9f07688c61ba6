/*
 * Parses one product's JSON description into string fields, keeping the raw text and the billing
 * type it was created for.
 */
package com.evdalio.pixelart.colorbynumber.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;
    String billingType;

    /**
     * Defaults the billing type to "inapp".
     */
    public ProductDetails(String json) throws JSONException {
        this("inapp", json);
    }

    public ProductDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.billingType = itemType;
        this.json = jsonSkuDetails;
        // A malformed string throws JSONException here, before any field is set; optString then
        // gives an empty string for each missing key.
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return this.productId;
    }

    public String getType() {
        return this.type;
    }

    public String getPrice() {
        return this.price;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        // Prints the raw JSON rather than the parsed fields.
        return "SkuDetails:" + this.json;
    }
}
