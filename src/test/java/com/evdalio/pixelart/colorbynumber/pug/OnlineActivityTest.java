/*
 * Robolectric tests that open a category's grid the way a user would. Before each test, setUp
 * opens the launcher, switches to the color tab, taps the Animals category and builds
 * OnlineActivity from the intent that tap started. The tests then tap grid cells and check the VIP
 * badge, the promoted app's store link, and the editor intent with the downloaded file in the
 * app's files directory. They also check the shop opening, or an unlock being spent, for a locked
 * picture. StubServer is started once per class and TestServer before every test.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A category's grid, opened from the launcher's Categories tab: Animals holds cat, fish and bird,
 * so the grid is cat, fish, the promoted app, bird.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {
    /**
     * Set in setUp to the opened category screen and its grid, which every test taps.
     */
    private OnlineActivity activity;
    private RecyclerView grid;

    @BeforeClass
    public static void server() {
        // Started once for the whole class; TestServer.start in setUp still runs before every
        // test.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        UnicornActivity launcher = Robolectric.buildActivity(UnicornActivity.class).setup().get();
        ((BottomNavigationView) launcher.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_color);
        // Idling runs the tab switch so the categories list exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView categories = launcher.findViewById(R.id.recyclerview);
        // The wait also needs SandBoxDemoApplication.apps to hold 2 entries, the promoted apps the
        // grid later draws from.
        TestServer.await(() -> categories.getAdapter() != null && SandBoxDemoApplication.apps.size() == 2);
        // the categories show last first: Nature, Animals, Library
        cell(categories, 1).findViewById(R.id.root_view).performClick();
        // The tap only records the start intent, so the test builds OnlineActivity from it to
        // carry the chosen category over.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), open.getComponent().getClassName());
        activity = Robolectric.buildActivity(OnlineActivity.class, open).setup().get();
        grid = activity.findViewById(R.id.recyclerview);
        TestServer.await(() -> grid.getAdapter() != null);
    }

    /**
     * Measures and lays out the list at 720 by 4000 px so the cells the tests use are bound;
     * without this findViewHolderForAdapterPosition can return null.
     */
    private static View cell(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        cell(grid, position).findViewById(R.id.image_view_bitmap).performClick();
    }

    private Intent awaitStarted() {
        // A one-element array lets the lambda keep the intent it found; polling covers starts that
        // follow network work, such as storing the picture first.
        final Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void categoryListsItsPicturesWithThePromotedAppAtSlot2AndTheBadgeAtSlot3() {
        // Four cells: cat, fish, the promoted app at 2 and bird at 3, with only bird badged;
        // tapping the promoted app must start a store link ending in one of the two app ids.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, cell(grid, 2).findViewById(R.id.image_vip).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 3).findViewById(R.id.image_vip).getVisibility());
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.image_vip).getVisibility());
        tap(2);
        String store = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(store, store.endsWith("id=com.example.puzzle") || store.endsWith("id=com.example.draw"));
        // premium access unlocks every picture
        AppPreferences.getInstance().setUnlockAll(true);
        // Notifying the adapter rebinds the cells so they read the unlock flag again, and bird's
        // badge then hides.
        grid.getAdapter().notifyDataSetChanged();
        assertEquals(View.GONE, cell(grid, 3).findViewById(R.id.image_vip).getVisibility());
    }

    @Test
    public void tapOnARemotePictureStoresItAndOpensTheEditor() throws Exception {
        // Tapping cat stores it, then starts the editor with the file named under both file_name
        // and FILE, online set and the category as TAG; the stored bytes must equal StubServer's
        // cat picture.
        tap(0);
        Intent edit = awaitStarted();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("cat.png", edit.getStringExtra("file_name"));
        assertEquals("cat.png", edit.getStringExtra("FILE"));
        assertTrue(edit.getBooleanExtra("online", false));
        assertEquals("Animals", edit.getStringExtra("TAG"));
        File stored = new File(activity.getFilesDir(), "cat.png");
        assertArrayEquals(StubServer.picture("cat"), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void lockedPictureOpensTheShopWithoutUnlocksAndSpendsOneOtherwise() {
        // With no unlocks the tap on bird only opens ShopingActivity; with one unlock the tap
        // spends it, leaving 0, stores bird.png and opens the editor.
        tap(3);
        assertEquals(ShopingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppPreferences.getInstance().setNumUnlock(1);
        tap(3);
        assertEquals(EditActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(0, AppPreferences.getInstance().getNumUnlock());
        assertTrue(new File(activity.getFilesDir(), "bird.png").exists());
    }
}
