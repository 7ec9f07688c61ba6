/*
 * Holds product details and subscriptions in memory, each in its own map keyed by product id.
 * Package-private add methods fill the maps, so a later entry with the same product id replaces
 * the earlier one, while the public getters and has-checks read them back.
 */
package com.evdalio.pixelart.colorbynumber.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingCache {
    Map<String, ProductDetails> skuDetails = new HashMap<String, ProductDetails>();
    Map<String, Subscription> purchases = new HashMap<String, Subscription>();

    BillingCache() {
    }

    public ProductDetails getSkuDetails(String productId) {
        return this.skuDetails.get(productId);
    }

    public Subscription getPurchase(String productId) {
        return this.purchases.get(productId);
    }

    public boolean hasPurchase(String productId) {
        return this.purchases.containsKey(productId);
    }

    public boolean hasSkuDetails(String productId) {
        return this.skuDetails.containsKey(productId);
    }

    public void removePurchase(String productId) {
        if (this.purchases.containsKey(productId)) {
            this.purchases.remove(productId);
        }

    }

    /**
     * Returns a new list, so callers can change it without touching the map; its order follows the
     * HashMap and is not fixed.
     */
    List<String> getPurchasedSkus() {
        return new ArrayList<String>(this.purchases.keySet());
    }

    /**
     * Scans every stored subscription and keeps the product ids whose item type equals the given
     * one exactly; an unknown type yields an empty list.
     */
    List<String> getSkusByType(String itemType) {
        List<String> skus = new ArrayList<String>();
        Iterator<Subscription> iterator = this.purchases.values().iterator();

        while(iterator.hasNext()) {
            Subscription purchase = iterator.next();
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getProductId());
            }
        }

        return skus;
    }

    List<Subscription> getAllPurchases() {
        return new ArrayList<Subscription>(this.purchases.values());
    }

    void addSkuDetails(ProductDetails details) {
        this.skuDetails.put(details.getProductId(), details);
    }

    void addPurchase(Subscription purchase) {
        this.purchases.put(purchase.getProductId(), purchase);
    }
}
