// A stand-in for the app store's billing service, which can't be had: lists the products and answers every purchase unpaid.
package stubstore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app store's billing service, which can't be had here. It answers the list
 * of what the app sells, and it answers every purchase unpaid, with its error, unless a test's
 * own call to setPaid(true) has made it answer paid. Nothing in the app calls setPaid, and no
 * start, setting or date changes the answer.
 */
public final class StoreBillingService {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    public static final int RESPONSE_PAYMENT_DECLINED = 6;
    public static final String DECLINED_MESSAGE =
            "Payment declined: this store is a stand-in and takes no payment.";

    /** productId, type, price, title, description. */
    private static final String[][] PRODUCTS = {
            {"premium_weekly", "subs", "$1.99", "Premium, weekly", "Every picture and every editor tool, no ads"},
            {"unlock_all", "inapp", "$9.99", "Unlock all pictures", "Every locked picture, for good"},
            {"remove_ads", "inapp", "$2.99", "Remove ads", "No more ads between screens"},
            {"unlock_10", "inapp", "$0.99", "10 unlocks", "Open any 10 locked pictures"},
    };

    private static boolean paid;
    private static int nextOrder = 1;

    private StoreBillingService() {
    }

    /** For tests alone: true makes every purchase from now on answer paid, false unpaid again. */
    public static synchronized void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    /**
     * The products of one item type ("inapp" or "subs") as a JSON array of objects with
     * productId, type, price, title and description.
     */
    public static String getProducts(String itemType) {
        JSONArray array = new JSONArray();
        try {
            for (String[] p : PRODUCTS) {
                if (p[1].equals(itemType)) {
                    array.put(new JSONObject().put("productId", p[0]).put("type", p[1])
                            .put("price", p[2]).put("title", p[3]).put("description", p[4]));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * Answers {"responseCode":0,"purchase":{"productId":...,"orderId":...,"purchaseTime":...}}
     * when paid, else {"responseCode":6,"debugMessage":...}; a product it doesn't sell gets
     * responseCode 4.
     */
    public static synchronized String buy(String itemType, String productId) {
        try {
            JSONObject answer = new JSONObject();
            if (!sells(itemType, productId)) {
                return answer.put("responseCode", RESPONSE_ITEM_UNAVAILABLE)
                        .put("debugMessage", "Item unavailable: " + productId).toString();
            }
            if (!paid) {
                return answer.put("responseCode", RESPONSE_PAYMENT_DECLINED)
                        .put("debugMessage", DECLINED_MESSAGE).toString();
            }
            JSONObject purchase = new JSONObject().put("productId", productId)
                    .put("orderId", "STAND-IN." + (nextOrder++))
                    .put("purchaseTime", System.currentTimeMillis());
            return answer.put("responseCode", RESPONSE_OK).put("purchase", purchase).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sells(String itemType, String productId) {
        for (String[] p : PRODUCTS) {
            if (p[0].equals(productId) && p[1].equals(itemType)) {
                return true;
            }
        }
        return false;
    }
}
