/*
 * Drives the profile, avatar and leaderboard screens under Robolectric with native graphics, so
 * real bitmaps are encoded and decoded. The profile helper starts UserProfileActivity with a user
 * id and a name. The shownIds, text and row helpers then read what that screen and the leaderboard
 * render. The avatar tests store user 1003 with a registered token in AppPreferences and register
 * the Media provider under the MediaStore authority. They then hand results back by hand, first
 * from the crop screen to the picker and then from the picker to the profile, which reverses the
 * order in which the screens started each other. Uploaded bytes are finally compared with what
 * StubServer holds for 1003.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.adapter.PhotoAdapter;
import com.evdalio.pixelart.colorbynumber.images.cropimage.CropActivity;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles against the stand-in's data: Bob (1002) posted pictures 2 and 3 and liked 1 and 4;
 * the leaderboard is Alice, Carol, Bob.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Runs before each test, so every test starts after TestServer.start.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, with userIdKey and
     * usernameKey in the intent. The id decides whose pictures are loaded and whether the camera
     * shows: 1002 hides it, while 1003, when it matches the stored user id, shows it.
     */
    private static UserProfileActivity profile(String userId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra(UserProfileActivity.userIdKey, userId)
                .putExtra(UserProfileActivity.usernameKey, name);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /**
     * Sorts the adapter's image ids so that the assertions do not depend on the order the server
     * returns; for example, an adapter holding 3 then 2 gives [2, 3]. Reading images throws while
     * the adapter is still null, which is why callers wait for the adapter first.
     */
    private static List<Integer> shownIds(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        for (Image image : ((PhotoAdapter) list.getAdapter()).images) {
            ids.add(image.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * The cast fails if the view with that id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView creates view holders only during a measure and layout pass, so the list is
     * given an exact 720 by 2000 pixel size first. findViewHolderForAdapterPosition returns null
     * for a position that was not laid out in that area, and reading itemView then throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void profileShowsCountsAndPicturesAndTheSecondTabTheLikedOnes() {
        UserProfileActivity activity = profile("1002", "Bob");
        final RecyclerView list = activity.findViewById(R.id.rvUserProfile);
        TestServer.await(() -> list.getAdapter() != null);
        assertEquals("Bob", text(activity, R.id.username));
        // total_pic 2 matches the two posted pictures and likedTotal 2 matches the two liked ones;
        // the four counters are compared in this fixed order.
        assertEquals(Arrays.asList("2", "1", "2", "1"), Arrays.asList(text(activity, R.id.total_pic),
                text(activity, R.id.total_like), text(activity, R.id.likedTotal), text(activity, R.id.followTotal)));
        assertEquals(Arrays.asList(2, 3), shownIds(list));
        // another user's profile offers no avatar change
        assertEquals(View.GONE, activity.findViewById(R.id.camera).getVisibility());

        ((TabLayout) activity.findViewById(R.id.tlUserProfileTabs)).getTabAt(1).select();
        // The adapter already exists here, so the wait is on id 4 instead, which appears only once
        // the liked set has loaded.
        TestServer.await(() -> shownIds(list).contains(4));
        assertEquals(Arrays.asList(1, 4), shownIds(list));
        ((TabLayout) activity.findViewById(R.id.tlUserProfileTabs)).getTabAt(0).select();
        // There is no wait here: the posted pictures must be back as soon as tab 0 is selected.
        assertEquals(Arrays.asList(2, 3), shownIds(list));
    }

    /** MediaStore with one image on each storage; the test puts the files' paths in. */
    public static class Media extends ContentProvider {
        /**
         * Both paths are set by the test before the provider is registered; they are static so
         * that the provider instance Robolectric creates can see them.
         */
        static String internal;
        static String external;

        /**
         * Every query answers a single row with only the DATA column, chosen by whether the uri
         * has an internal path segment. Projection, selection and order are ignored, so the picker
         * sees exactly one image per storage.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPathSegments().contains("internal") ? internal : external});
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the remaining methods change
         * nothing, with insert giving null and delete and update reporting 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Fills a bitmap with one colour and writes it losslessly as PNG (PNG ignores the quality
     * argument) to a new temp file. It returns the absolute path that Media hands out in DATA.
     */
    private static String writePng(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("device", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void ownProfilePicksCropsAndUploadsTheAvatar() throws Exception {
        AppPreferences.getInstance().setUserId("1003");
        // as the app's device-token registration does once the server has the token
        AppPreferences.getInstance().setToken(true);
        Media.internal = writePng(30, 30, Color.RED);
        Media.external = writePng(60, 40, Color.BLUE);
        // Registers Media under MediaStore.AUTHORITY so that the picker's image queries reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

        UserProfileActivity activity = profile("1003", "Carol");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        // without storage access a tap asks for it
        activity.findViewById(R.id.ivUserProfilePhoto).performClick();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Empties the started-activity queue before the second tap, so the next read returns the
        // picker started once storage access is granted.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.ivUserProfilePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from a copy of the started intent; pick.intent itself is kept to
        // route the picker's result back at the end.
        ImagesCropActivity picker = Robolectric.buildActivity(ImagesCropActivity.class, new Intent(pick.intent)).setup().get();

        RecyclerView images = picker.findViewById(R.id.recycler_select_images);
        // Two rows at first, one per storage, because Media answers one row for each query; each
        // menu item then limits the list to one storage.
        assertEquals(2, images.getAdapter().getItemCount());
        shadowOf(picker).clickMenuItem(R.id.menu_internal);
        assertEquals(1, images.getAdapter().getItemCount());
        shadowOf(picker).clickMenuItem(R.id.menu_external);
        assertEquals(1, images.getAdapter().getItemCount());
        row(images, 0).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        // The crop intent carries the chosen file's path in the extra named test. It is the
        // external file because the external menu item was clicked last.
        assertEquals(Media.external, crop.intent.getStringExtra("test"));

        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Each result is delivered with the intent that started that screen, innermost first:
        // cropper to picker, then picker to profile.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The avatar preference fills only after the upload, so the test waits for it to be
        // non-empty. It holds a uri whose path is the saved local file, which must match
        // StubServer's copy byte for byte.
        TestServer.await(() -> AppPreferences.getInstance().getAvatar().length() > 0);
        File avatar = new File(Uri.parse(AppPreferences.getInstance().getAvatar()).getPath());
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), StubServer.avatar("1003"));
        BitmapFactory.Options square = new BitmapFactory.Options();
        // Decodes only the image bounds, so no pixels are allocated.
        square.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(StubServer.avatar("1003"), 0, StubServer.avatar("1003").length, square);
        // 40 by 40 equals the shorter side of the 60x40 external picture, which the 30x30 internal
        // one could not produce.
        assertEquals(40, square.outWidth);
        assertEquals(40, square.outHeight);
    }

    @Test
    public void pickedFileThatIsNoPictureUploadsNothing() throws Exception {
        AppPreferences.getInstance().setUserId("1003");
        AppPreferences.getInstance().setToken(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), "not a picture".getBytes());
        UserProfileActivity activity = profile("1003", "Carol");
        activity.findViewById(R.id.ivUserProfilePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick result is delivered directly as a file uri, skipping the picker and crop
        // screens; the file holds text, so decoding it yields no picture.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Rejecting the file leaves the avatar preference empty and sends StubServer no avatar for
        // 1003.
        assertEquals("", AppPreferences.getInstance().getAvatar());
        assertNull(StubServer.avatar("1003"));
    }

    @Test
    public void leaderboardHighlightsTheOwnRowAndOpensTheTappedProfile() {
        AppPreferences.getInstance().setUserId("1003");
        TopUserActivity activity = Robolectric.buildActivity(TopUserActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.rv_top_user);
        TestServer.await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
        // The stored user 1003 is Carol, the second row, so only that row gets this colour and the
        // others stay white.
        int own = RuntimeEnvironment.getApplication().getResources().getColor(R.color.selector_collections_faces);
        int[] expected = {Color.WHITE, own, Color.WHITE};
        String[] names = {"Alice", "Carol", "Bob"};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(expected[i], ((ColorDrawable) row.findViewById(R.id.iv_top_user).getBackground()).getColor());
        }
        // Tapping row 2's avatar must open Bob's profile with id 1002 and name Bob in the extras.
        row(list, 2).findViewById(R.id.iv_top_user).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1002", opened.getStringExtra(UserProfileActivity.userIdKey));
        assertEquals("Bob", opened.getStringExtra(UserProfileActivity.usernameKey));
    }
}
