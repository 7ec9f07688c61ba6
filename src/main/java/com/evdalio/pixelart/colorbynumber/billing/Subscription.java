package com.evdalio.pixelart.colorbynumber.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reported paid, read from the store's JSON.
 */
public class Subscription {
    String productId;
    String json;
    String itemType;

    /**
     * itemType is the type the product was bought as ("inapp" or "subs").
     */
    public Subscription(String itemType, String jsonPurchase) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchase;
        this.productId = new JSONObject(this.json).getString("productId");
    }

    public String getProductId() {
        return this.productId;
    }

    public String getItemType() {
        return this.itemType;
    }

    @Override
    public String toString() {
        return "Purchase:" + this.json;
    }
}
