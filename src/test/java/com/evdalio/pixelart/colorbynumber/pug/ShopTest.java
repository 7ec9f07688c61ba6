/*
 * Reaches the shop as a user would: setUp selects the colour tab on the launcher, opens the second
 * category cell and taps slot 3 of that grid. It then requires that this tap starts
 * ShopingActivity. The category intent is kept so that badgeAtSlot3 can rebuild the grid after
 * purchases and read the VIP badge again. Purchases go through StoreBillingService, which declines
 * unless a test sets it to paid; unpaid resets that after every test. buy finds a product row by
 * its exact title.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubstore.StoreBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop, opened from a locked picture (slot 3 of the Animals grid) with no unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Intent that opened the picture grid, kept so the grid can be rebuilt later.
     */
    private Intent category;
    private ShopingActivity shop;
    /**
     * Each direct child is treated as one product row.
     */
    private ViewGroup rows;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        UnicornActivity launcher = Robolectric.buildActivity(UnicornActivity.class).setup().get();
        ((BottomNavigationView) launcher.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_color);
        // Runs pending main-thread work after the tab switch, so the category list exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView categories = launcher.findViewById(R.id.recyclerview);
        TestServer.await(() -> categories.getAdapter() != null);
        // Position 1 is the second category cell.
        cell(categories, 1).findViewById(R.id.root_view).performClick();
        category = shadowOf(launcher).getNextStartedActivity();
        OnlineActivity pictures = Robolectric.buildActivity(OnlineActivity.class, category).setup().get();
        cell(grid(pictures), 3).findViewById(R.id.image_view_bitmap).performClick();
        Intent open = shadowOf(pictures).getNextStartedActivity();
        assertEquals(ShopingActivity.class.getName(), open.getComponent().getClassName());
        shop = Robolectric.buildActivity(ShopingActivity.class, open).setup().get();
        rows = shop.findViewById(R.id.shop_products);
    }

    /**
     * setPaid is called statically, so a paid setting would carry into the next test unless it is
     * reset here.
     */
    @After
    public void unpaid() {
        StoreBillingService.setPaid(false);
    }

    private static RecyclerView grid(OnlineActivity activity) {
        final RecyclerView grid = activity.findViewById(R.id.recyclerview);
        TestServer.await(() -> grid.getAdapter() != null);
        return grid;
    }

    /**
     * RecyclerView makes view holders only for laid-out positions, so the list is given an exact
     * 720 by 4000 size to lay out slot 3.
     */
    private static View cell(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps the first row with an exactly matching title, so buying the same title twice hits the
     * same row. An unknown title fails with an AssertionError instead of doing nothing.
     */
    private void buy(String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.shop_product_title).equals(title)) {
                rows.getChildAt(i).findViewById(R.id.shop_product_buy).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the category afresh. */
    private boolean badgeAtSlot3() {
        // A new OnlineActivity is built so that the badge reflects the preferences after the
        // purchases, not the grid as first drawn.
        OnlineActivity pictures = Robolectric.buildActivity(OnlineActivity.class, category).setup().get();
        return cell(grid(pictures), 3).findViewById(R.id.image_vip).getVisibility() == View.VISIBLE;
    }

    @Test
    public void shopListsTheStoreProducts() throws Exception {
        JSONArray subs = new JSONArray(StoreBillingService.getProducts("subs"));
        JSONArray inapp = new JSONArray(StoreBillingService.getProducts("inapp"));
        assertEquals(subs.length() + inapp.length(), rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are expected with subscriptions first, then in-app products, each in the
            // store's order. For example, with 2 subs, row 3 maps to inapp index 3 - 2 = 1.
            JSONObject p = i < subs.length() ? subs.getJSONObject(i) : inapp.getJSONObject(i - subs.length());
            View row = rows.getChildAt(i);
            assertEquals(p.getString("title"), text(row, R.id.shop_product_title));
            assertEquals(p.getString("description"), text(row, R.id.shop_product_description));
            // The buy button's text is the price.
            assertEquals(p.getString("price"), text(row, R.id.shop_product_buy));
        }
    }

    @Test
    public void everyPurchaseIsRefusedWithTheStoreErrorAndLeavesTheLocks() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).findViewById(R.id.shop_product_buy).performClick();
            // Each refused purchase must toast the failure string formatted with the store's
            // declined message; declining is the default because paid is reset after every test.
            assertEquals(shop.getString(R.string.shop_purchase_failed, StoreBillingService.DECLINED_MESSAGE),
                    ShadowToast.getTextOfLatestToast());
        }
        AppPreferences preferences = AppPreferences.getInstance();
        // The declined purchases may set no flag and add no unlocks.
        assertFalse(preferences.isSubscribed() || preferences.isSubscriptionEnabled() || preferences.isUnlockAll()
                || preferences.isRemoveAds() || preferences.getNumUnlock() > 0);
        assertFalse(SandBoxDemoApplication.hasPremiumAccess());
        assertTrue(badgeAtSlot3());
    }

    @Test
    public void paidUnlockAllGivesPremiumAccessAndClearsTheBadges() {
        StoreBillingService.setPaid(true);
        buy("Unlock all pictures");
        assertTrue(SandBoxDemoApplication.hasPremiumAccess());
        assertFalse(badgeAtSlot3());
    }

    @Test
    public void eachPaidProductGrantsItsOwnPart() {
        StoreBillingService.setPaid(true);
        AppPreferences preferences = AppPreferences.getInstance();
        buy("10 unlocks");
        buy("10 unlocks");
        // Unlock packs add up: two buys of 10 give 20, so a repeated purchase of the same product
        // counts again.
        assertEquals(20, preferences.getNumUnlock());
        buy("Remove ads");
        assertTrue(preferences.isRemoveAds());
        // Removing ads alone does not grant premium access.
        assertFalse(SandBoxDemoApplication.hasPremiumAccess());
        buy("Premium, weekly");
        assertTrue(preferences.isSubscribed() && preferences.isSubscriptionEnabled());
        // The weekly subscription sets both subscription flags but not unlock-all.
        assertFalse(preferences.isUnlockAll());
    }
}
