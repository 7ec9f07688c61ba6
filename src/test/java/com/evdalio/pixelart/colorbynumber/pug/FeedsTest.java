/*
 * Robolectric tests that drive the all-posts feed (ImageBookActivity) and the following feed
 * (ImageBookActivity2) against StubServer as user 1001. They check the rows shown, the intents
 * started and the likes and follows StubServer records. Before each test, setUp calls
 * TestServer.start and then sets the user id, so activities built afterwards load as that user.
 * The static helpers start, list and row are meant to be used in that order. start builds an
 * activity and runs its setup, list waits through TestServer.await until the expected rows are
 * loaded and bound, and row then reads one of those bound rows; ImagesTest imports all three.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.adapter.FeedAdapter;
import com.evdalio.pixelart.colorbynumber.adapter.PostAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.StubServer;

/**
 * The feeds against the stand-in server, as user 1001 (Alice, who follows only Bob, 1002).
 * The stand-in lists posts newest first: 5 (Alice), 4 (Carol, 1003), 3 and 2 (Bob), 1 (Alice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FeedsTest {

    /**
     * User id stored in AppPreferences before each test, and the id the tests look for in
     * StubServer's like and follow records.
     */
    static final String ME = "1001";

    @Before
    public void setUp() {
        TestServer.start();
        // Activities are built only after this, so they all load as 1001 unless a test sets
        // another id first, as the tests that use 1003 do.
        AppPreferences.getInstance().setUserId(ME);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first loads have begun when this returns.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list once it holds count rows and shows the first three. */
    static RecyclerView list(Activity activity, int id, int count) {
        RecyclerView list = activity.findViewById(id);
        // The wait needs the view holder at min(count, 3) - 1 so the first rows are bound before
        // row() reads them: count 5 waits on position 2, count 2 on position 1, and count 0 waits
        // only for an empty adapter because no row exists to bind.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && (count == 0 || list.findViewHolderForAdapterPosition(Math.min(count, 3) - 1) != null));
        return list;
    }

    /**
     * Only works for a bound position: an unbound one makes findViewHolderForAdapterPosition
     * return null and this line throws, so callers pass positions that list() or a child-count
     * wait has already covered.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void feedListsTheStandInsPosts() {
        RecyclerView feed = list(start(ImageBookActivity.class, null), R.id.rvFeed, 5);
        // Newest first, so index 0 holds post 5; row 1 is post 4, whose author, 1003, is the name
        // the row must show.
        assertEquals(5, ((FeedAdapter) feed.getAdapter()).images.get(0).getId());
        assertEquals("Carol", ((TextView) row(feed, 1).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void likeButtonReachesTheServersCount() {
        RecyclerView feed = list(start(ImageBookActivity.class, null), R.id.rvFeed, 5);
        // Row 2 is post 3; after StubServer records 1001's like, the size check proves one tap
        // added exactly one like.
        row(feed, 2).findViewById(R.id.btnLike).performClick();
        TestServer.await(() -> StubServer.likes(3).contains(ME));
        assertEquals(1, StubServer.likes(3).size());
    }

    @Test
    public void followThenUnfollowChangesServerAndFollowedUsers() {
        RecyclerView feed = list(start(ImageBookActivity.class, null), R.id.rvFeed, 5);
        // Row 1's author is 1003, whom 1001 does not follow at first, so the first tap follows and
        // the second unfollows.
        View follow = row(feed, 1).findViewById(R.id.follow_me);
        follow.performClick();
        // Each tap counts as done only when both StubServer's follow list and
        // SandBoxDemoApplication.followedUsers reflect it, and the second tap waits for the first
        // to complete.
        TestServer.await(() -> StubServer.follows(ME).contains("1003")
                && SandBoxDemoApplication.followedUsers.contains("1003"));
        follow.performClick();
        TestServer.await(() -> !StubServer.follows(ME).contains("1003")
                && !SandBoxDemoApplication.followedUsers.contains("1003"));
        // After follow then unfollow only 1002, the user followed from the start, remains, so the
        // toggle removed nothing else.
        assertEquals("[1002]", StubServer.follows(ME).toString());
    }

    @Test
    public void commentButtonStartsCommentsForThePost() {
        ImageBookActivity activity = start(ImageBookActivity.class, null);
        // Row 1 is post 4, so the CommentsActivity intent must carry image_id 4; the default -1
        // makes a missing extra fail the check.
        row(list(activity, R.id.rvFeed, 5), 1).findViewById(R.id.btnComments).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("image_id", -1));
    }

    @Test
    public void moreMenuOpenViewsThePostsLink() {
        ImageBookActivity activity = start(ImageBookActivity.class, null);
        // The more button opens a menu whose btnOpenLink exists only while it is shown; its tap
        // starts ACTION_VIEW on post 0's link and the menu view is then gone.
        row(list(activity, R.id.rvFeed, 5), 0).findViewById(R.id.btnMore).performClick();
        activity.findViewById(R.id.btnOpenLink).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.images.get(0).getLink_image(), started.getDataString());
        assertNull(activity.findViewById(R.id.btnOpenLink));
    }

    @Test
    public void shareOnEitherFeedOffersAChooserWithThePostsLink() {
        // The loop runs the same checks on both feeds: 5 rows means the all-posts feed, 2 the
        // following feed, where 1001 sees only the two posts by 1002.
        for (int count : new int[]{5, 2}) {
            Activity activity = count == 5 ? start(ImageBookActivity.class, null) : start(ImageBookActivity2.class, null);
            row(list(activity, R.id.rvFeed, count), 0).findViewById(R.id.btnMore).performClick();
            activity.findViewById(R.id.btnShareLink).performClick();
            // Sharing starts an ACTION_CHOOSER whose EXTRA_INTENT is an ACTION_SEND carrying the
            // first post's link as EXTRA_TEXT.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals((count == 5 ? ((ImageBookActivity) activity).images : ((ImageBookActivity2) activity).images).get(0).getLink_image(),
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshAnsweredWithAnErrorStatusStopsTheSpinnerOnEitherFeed() {
        // a path the stand-in doesn't serve: every call is answered 404
        Service missing = new Retrofit.Builder().baseUrl("https://api.example/missing/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(Service.class);
        ImageBookActivity feed = start(ImageBookActivity.class, null);
        // The first load uses the normal service and must reach 5 rows before the swap, so only
        // the manual refresh hits the failing endpoint.
        list(feed, R.id.rvFeed, 5);
        feed.service = missing;
        // The spinner is turned on by hand, so the wait passes only if refreshImages' error path
        // turns it off; on this feed the error also shows txt_notification.
        feed.swipeRefresh.setRefreshing(true);
        feed.refreshImages();
        TestServer.await(() -> !feed.swipeRefresh.isRefreshing());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.txt_notification).getVisibility());

        // The following feed repeats the failing refresh, and only its spinner is checked.
        ImageBookActivity2 following = start(ImageBookActivity2.class, null);
        list(following, R.id.rvFeed, 2);
        following.service = missing;
        following.swipeRefresh.setRefreshing(true);
        following.refreshImages();
        TestServer.await(() -> !following.swipeRefresh.isRefreshing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void postMenuShowsWholeAndAMenuLeftOnAnotherFeedTakesNoTap() {
        // Built through a controller rather than start() so the test can later pause and stop this
        // activity.
        ActivityController<ImageBookActivity> feed = Robolectric.buildActivity(ImageBookActivity.class).setup();
        RecyclerView list = feed.get().findViewById(R.id.rvFeed);
        // Waits for any child view instead of list()'s third bound row, since at this height fewer
        // rows may be bound.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        // at this height the first post is the last whose more button the screen shows, near its bottom
        row(list, 0).findViewById(R.id.btnMore).performClick();
        // Advances the main looper 100 ms so the menu finishes showing before its position is
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View cancel = feed.get().findViewById(R.id.btnDismiss);
        int[] menuAt = new int[2];
        int[] cancelAt = new int[2];
        ((View) cancel.getParent()).getLocationOnScreen(menuAt);
        cancel.getLocationOnScreen(cancelAt);
        // The menu's top must be on screen and the cancel button's bottom must lie within the
        // content view, so a menu opened near the bottom is not cut off.
        assertTrue(menuAt[1] >= 0);
        assertTrue(cancel.getHeight() > 0 && cancelAt[1] + cancel.getHeight() <= feed.get().findViewById(android.R.id.content).getHeight());

        // The first feed is paused and stopped with its menu left open; a tap on the following
        // feed's more button must still open that feed's own menu, shown by btnOpenLink being
        // found.
        feed.pause().stop();
        ImageBookActivity2 following = start(ImageBookActivity2.class, null);
        RecyclerView other = following.findViewById(R.id.rvFeed);
        TestServer.await(() -> other.getAdapter() != null && other.getAdapter().getItemCount() == 2 && other.getChildCount() > 0);
        row(other, 0).findViewById(R.id.btnMore).performClick();
        assertNotNull(following.findViewById(R.id.btnOpenLink));
    }

    @Test
    public void followingFeedListsOnlyFollowedUsersPosts() {
        ImageBookActivity2 activity = start(ImageBookActivity2.class, null);
        // Every post in PostAdapter must belong to 1002, the only user 1001 follows, and with
        // posts present txt_nofollow stays hidden.
        for (Image image : ((PostAdapter) list(activity, R.id.rvFeed, 2).getAdapter()).images) {
            assertEquals("1002", image.getUserId());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.txt_nofollow).getVisibility());
    }

    @Test
    public void loadingRowOfEitherFeedGivesWayToItsFirstPost() {
        // Both feeds are built through controllers so newIntent can deliver
        // ACTION_SHOW_LOADING_ITEM to each after its first load.
        ActivityController<ImageBookActivity> all = Robolectric.buildActivity(ImageBookActivity.class).setup();
        ActivityController<ImageBookActivity2> following = Robolectric.buildActivity(ImageBookActivity2.class).setup();
        RecyclerView feed = list(all.get(), R.id.rvFeed, 5);
        RecyclerView other = list(following.get(), R.id.rvFeed, 2);
        all.newIntent(new Intent(ImageBookActivity.ACTION_SHOW_LOADING_ITEM));
        following.newIntent(new Intent(ImageBookActivity2.ACTION_SHOW_LOADING_ITEM));
        // Two seconds of main-looper time lets each feed drop its loading row, so row 0 shows the
        // first post again: post 5 by 1001 on the all-posts feed, post 3 by 1002 on the following
        // feed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Alice", ((TextView) row(feed, 0).findViewById(R.id.username)).getText().toString());
        assertEquals("Bob", ((TextView) row(other, 0).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aSecondFollowingFeedLeavesTheFirstItsOwnPosts() {
        // The first following feed loads the two posts 1001 follows; the second, opened as 1003,
        // who follows no one, loads zero rows.
        RecyclerView first = list(start(ImageBookActivity2.class, null), R.id.rvFeed, 2);
        AppPreferences.getInstance().setUserId("1003");
        list(start(ImageBookActivity2.class, null), R.id.rvFeed, 0);
        // The first adapter must still hold 2 rows, so the second feed's empty load did not
        // replace the first feed's list.
        assertEquals(2, first.getAdapter().getItemCount());
    }

    @Test
    public void followingFeedShowsItsNoticeWhenFollowingNoOne() {
        // With 1003, who follows no one, the feed loads no rows and must show txt_nofollow.
        AppPreferences.getInstance().setUserId("1003");
        ImageBookActivity2 activity = start(ImageBookActivity2.class, null);
        list(activity, R.id.rvFeed, 0);
        assertTrue(activity.findViewById(R.id.txt_nofollow).getVisibility() == View.VISIBLE);
    }
}
