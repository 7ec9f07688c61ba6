package com.evdalio.pixelart.colorbynumber.billing;

import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubstore.StoreBillingService;

/**
 * Talks to the app store's billing service: loads what the app sells into its BillingCache, asks
 * the store to buy a product and records what the store reports paid, in the cache and in
 * AppPreferences, which the locks, the ads and the editor read. A store that refuses leaves both
 * as they were and the refusal comes back as a CodedException.
 */
public class BillingClient {
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    public static final String SKU_SUBSCRIPTION = "premium_weekly";
    public static final String SKU_UNLOCK_ALL = "unlock_all";
    public static final String SKU_REMOVE_ADS = "remove_ads";
    public static final String SKU_UNLOCKS = "unlock_10";
    /** Unlocks one SKU_UNLOCKS purchase adds. */
    static final int UNLOCKS_PER_PACK = 10;

    static final int RESPONSE_OK = 0;
    /** The store's answer could not be read. */
    public static final int ERROR_BAD_RESPONSE = -1;
    /** The product was not among those loaded. */
    public static final int ERROR_UNKNOWN_PRODUCT = -2;

    private final BillingCache cache = new BillingCache();

    /**
     * The subscriptions, then the one-time products, as the store lists them; each is also kept
     * in the cache, which purchase() needs.
     */
    public List<ProductDetails> loadProducts() throws CodedException {
        List<ProductDetails> products = new ArrayList<ProductDetails>();
        for (String itemType : new String[]{TYPE_SUBS, TYPE_INAPP}) {
            try {
                JSONArray array = new JSONArray(StoreBillingService.getProducts(itemType));
                for (int i = 0; i < array.length(); i++) {
                    ProductDetails details = new ProductDetails(itemType, array.getJSONObject(i).toString());
                    cache.addSkuDetails(details);
                    products.add(details);
                }
            } catch (JSONException e) {
                throw new CodedException(ERROR_BAD_RESPONSE, "Unreadable product list", e);
            }
        }
        return products;
    }

    /**
     * Buys a loaded product. A paid answer is recorded and returned; any other answer throws
     * with the store's code and message.
     */
    public Subscription purchase(String productId) throws CodedException {
        ProductDetails details = cache.getSkuDetails(productId);
        if (details == null) {
            throw new CodedException(ERROR_UNKNOWN_PRODUCT, "Unknown product: " + productId);
        }
        Subscription purchase;
        try {
            JSONObject answer = new JSONObject(StoreBillingService.buy(details.billingType, productId));
            int code = answer.optInt("responseCode", ERROR_BAD_RESPONSE);
            if (code != RESPONSE_OK) {
                throw new CodedException(code, answer.optString("debugMessage"));
            }
            purchase = new Subscription(details.billingType, answer.getJSONObject("purchase").toString());
        } catch (JSONException e) {
            throw new CodedException(ERROR_BAD_RESPONSE, "Unreadable purchase answer", e);
        }
        record(purchase);
        return purchase;
    }

    /**
     * The unlocks pack is used up at once: it adds to the unlock count and leaves the cache, so it
     * can be bought again.
     */
    void record(Subscription purchase) {
        cache.addPurchase(purchase);
        AppPreferences preferences = AppPreferences.getInstance();
        switch (purchase.getProductId()) {
            case SKU_SUBSCRIPTION:
                preferences.setSubscribed(true);
                preferences.setSubscriptionEnabled(true);
                break;
            case SKU_UNLOCK_ALL:
                preferences.setUnlockAll(true);
                break;
            case SKU_REMOVE_ADS:
                preferences.setRemoveAds(true);
                break;
            case SKU_UNLOCKS:
                preferences.setNumUnlock(preferences.getNumUnlock() + UNLOCKS_PER_PACK);
                cache.removePurchase(purchase.getProductId());
                break;
            default:
                break;
        }
    }
}
