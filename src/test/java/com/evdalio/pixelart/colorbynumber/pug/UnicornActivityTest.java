/*
 * Checks the launcher, UnicornActivity: its toolbar, drawer and bottom tabs, the screen each
 * drawer item starts, and the fragment each tab puts in frame_layout. It also checks what start-up
 * does with the server: it stores a user id, registers the device token, shows the rate dialog on
 * later starts, shows the new-app popup while a count lasts and redirects when the app is
 * inactive. StubServer starts once per class and TestServer starts before each test. Each test
 * builds its own launchers, and shown idles the main looper before it reads the current fragment.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.fragment.CategoryFragment;
import com.evdalio.pixelart.colorbynumber.fragment.LibraryFragment;
import com.evdalio.pixelart.colorbynumber.fragment.MyWorkFragment;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnicornActivityTest {

    @BeforeClass
    public static void server() {
        // Before the first application starts, so its start-up calls find the server.
        StubServer.start();
    }

    @Before
    public void setUp() {
        TestServer.start();
    }

    /**
     * setup() runs the launcher through create, start, resume and visible, so start-up work begins
     * at once.
     */
    private UnicornActivity start() {
        return Robolectric.buildActivity(UnicornActivity.class).setup().get();
    }

    /**
     * Fragment transactions are committed asynchronously, so the looper is idled before the
     * fragment in frame_layout is looked up.
     */
    private static Fragment shown(UnicornActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void launcherShowsToolbarDrawerAndThreeTabs() {
        UnicornActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.theme_tool_bar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        NavigationView drawer = activity.findViewById(R.id.theme_menu_nav);
        TextView name = drawer.getHeaderView(0).findViewById(R.id.nav_header_name);
        assertEquals("Coloring Book", name.getText().toString());
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        assertEquals(3, tabs.getMenu().size());
        // The library tab, action_poly, is selected on start.
        assertEquals(R.id.action_poly, tabs.getSelectedItemId());
    }

    @Test
    public void drawerMenuOpensItsScreens() {
        UnicornActivity activity = start();
        NavigationView drawer = activity.findViewById(R.id.theme_menu_nav);
        int[] items = {R.id.nav_feed, R.id.nav_following, R.id.nav_new_images, R.id.nav_top_users, R.id.nav_profile, R.id.nav_shop};
        Class<?>[] screens = {ImageBookActivity.class, ImageBookActivity2.class, NewImageActivity.class, TopUserActivity.class, UserProfileActivity.class, ShopingActivity.class};
        // Each drawer item must start its own screen; each next started activity is read right
        // after its item, so the two arrays must stay in the same order.
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void firstStartStoresUserIdAndShowsLibraryFromServer() {
        // A fresh test starts with an empty user id, which the first start must fill.
        assertEquals("", AppPreferences.getInstance().getUserId());
        final UnicornActivity activity = start();
        assertFalse(AppPreferences.getInstance().getUserId().isEmpty());
        assertTrue(shown(activity) instanceof LibraryFragment);
        final RecyclerView grid = shown(activity).getView().findViewById(R.id.recyclerview);
        // the library's four pictures and the promoted app at slot 2
        TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 5);
    }

    @Test
    public void eachTabShowsItsFragment() {
        UnicornActivity activity = start();
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.action_color);
        assertTrue(shown(activity) instanceof CategoryFragment);
        final RecyclerView categories = shown(activity).getView().findViewById(R.id.recyclerview);
        // The colour tab's list must reach three categories.
        TestServer.await(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 3);
        tabs.setSelectedItemId(R.id.action_my_work);
        assertTrue(shown(activity) instanceof MyWorkFragment);
        tabs.setSelectedItemId(R.id.action_poly);
        assertTrue(shown(activity) instanceof LibraryFragment);
    }

    @Test
    public void startRegistersTheDeviceToken() {
        start();
        TestServer.await(() -> AppPreferences.getInstance().hasToken());
    }

    @Test
    public void rateDialogShowsFromTheSecondStartOn() {
        start();
        // The first start shows no dialog, and a second launcher in the same test does, so the
        // launch count carries over between instances.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void lightPopupShowsOnTheResumeAfterTheAppDataWhileTheNewAppCountLasts() {
        // A count of 2 allows the popup on two resumes. The third resume leaves the same window as
        // latest, and the count ends at 0.
        AppPreferences.getInstance().setNewAppCount(2);
        PopupWindow popup = resumeAfterAppData();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.id_watch_pop_dismiss).performClick();
        assertFalse(popup.isShowing());

        PopupWindow second = resumeAfterAppData();
        assertTrue(second.isShowing());
        second.getContentView().findViewById(R.id.id_watch_light_layout).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping the light layout opens SandBoxDemoApplication.appStoreUrl and closes the popup.
        assertEquals(SandBoxDemoApplication.appStoreUrl, store.getDataString());
        assertFalse(second.isShowing());

        assertSame(second, resumeAfterAppData());
        assertEquals(0, AppPreferences.getInstance().getNewAppCount());
    }

    /** Starts the launcher, waits for the app data, leaves and comes back; the latest popup. */
    private static PopupWindow resumeAfterAppData() {
        // The pause and resume happen only after dataList is set, so that resume can see the app
        // data. getLatestPopupWindow returns the newest popup of the application, which is an
        // earlier one if this resume showed none.
        ActivityController<UnicornActivity> launcher = Robolectric.buildActivity(UnicornActivity.class).setup();
        TestServer.await(() -> launcher.get().dataList != null);
        launcher.pause().resume();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void inactiveAppOpensAppRemoveActivityWithItsChangeText() {
        // With the server reporting the app inactive, the redirect follows the server's reply. The
        // lambda can only write to a captured array element, so the started intent is kept in
        // next[0].
        StubServer.setAppActive(false);
        final UnicornActivity activity = start();
        final Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(AppRemoveActivity.class.getName(), next[0].getComponent().getClassName());
        AppRemoveActivity remove = Robolectric.buildActivity(AppRemoveActivity.class, next[0]).setup().get();
        TextView change = remove.findViewById(R.id.app_remove_change);
        // The remove screen shows StubServer's change text.
        assertEquals(StubServer.appChange(), change.getText().toString());
    }
}
