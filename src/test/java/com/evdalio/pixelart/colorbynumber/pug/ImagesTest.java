/*
 * Robolectric tests for the new-images list, a tag's list, the image screen ImageUserShow and
 * CommentsActivity, run against StubServer as user 1003 with a user name also set. They reuse
 * FeedsTest's start, list and row helpers, so each test first waits for the expected rows to load
 * and be bound. Then it taps views and checks the started intent or the likes, follows and
 * comments StubServer records.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import static com.evdalio.pixelart.colorbynumber.pug.FeedsTest.list;
import static com.evdalio.pixelart.colorbynumber.pug.FeedsTest.row;
import static com.evdalio.pixelart.colorbynumber.pug.FeedsTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.TestServer;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubserver.StubServer;

/**
 * New images, a tag's images, an image's detail and its comments against the stand-in server,
 * as user 1003 (Carol, who follows no one). Post 1 is Alice's (1001) heart, with two comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ImagesTest {

    static final String ME = "1003";

    @Before
    public void setUp() {
        TestServer.start();
        AppPreferences.getInstance().setUserId(ME);
        // This name is what the row of a comment posted by this user is expected to show.
        AppPreferences.getInstance().setUserName("Carol");
    }

    @Test
    public void newImagesListTheStandInsPosts() {
        // The only check is list()'s wait for 5 bound posts in rvUserProfile.
        list(start(NewImageActivity.class, null), R.id.rvUserProfile, 5);
    }

    @Test
    public void tagListsItsPosts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageByTagActivity.class).putExtra("tag", "animals");
        // The "animals" tag extra must load 2 posts into the same list view.
        list(start(ImageByTagActivity.class, intent), R.id.rvUserProfile, 2);
    }

    @Test
    public void tapSendsLikeAndStartsImageUserShowWithThePost() {
        NewImageActivity activity = start(NewImageActivity.class, null);
        // newest first: post 4 is Carol's tree, tagged "nature", liked by two
        row(list(activity, R.id.rvUserProfile, 5), 1).findViewById(R.id.ivPhoto).performClick();
        // One tap both records 1003's like on post 4 in StubServer and starts ImageUserShow; the
        // extras carry the post's author id and name, the like count it was listed with, its tag
        // and its image link built on StubServer.CDN.
        TestServer.await(() -> StubServer.likes(4).contains(ME));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageUserShow.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("image_id", -1));
        assertEquals("1003", started.getStringExtra("userid"));
        assertEquals("Carol", started.getStringExtra("username"));
        assertEquals("2", started.getStringExtra("like"));
        assertEquals("nature", started.getStringExtra("tag"));
        assertEquals(StubServer.CDN + "pics/tree.png", started.getStringExtra("link"));
    }

    @Test
    public void imageUserShowListsCommentsAndItsFollowToggleReachesTheServer() {
        // The intent supplies each extra the screen is given for post 1; that post has two
        // comments, so the list waits for 2 rows and checks the first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageUserShow.class)
                .putExtra("link", StubServer.CDN + "pics/heart.png").putExtra("username", "Alice")
                .putExtra("like", "2").putExtra("userid", "1001").putExtra("image_id", 1).putExtra("tag", "love");
        ImageUserShow activity = start(ImageUserShow.class, intent);
        RecyclerView comments = list(activity, R.id.rvComments, 2);
        assertEquals("Lovely!", ((TextView) row(comments, 0).findViewById(R.id.tvComment)).getText().toString());
        // The follow toggle on this screen must add the post's author, 1001, to 1003's follows in
        // StubServer.
        activity.findViewById(R.id.follow_me).performClick();
        TestServer.await(() -> StubServer.follows(ME).contains("1001"));
    }

    @Test
    public void postedCommentReachesTheServerAndTheList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("image_id", 4);
        CommentsActivity activity = start(CommentsActivity.class, intent);
        // Post 4 starts with one comment; after sending, the list must reach two rows and
        // StubServer must hold both texts in order, the new one last.
        list(activity, R.id.rvComments, 1);
        ((EditText) activity.findViewById(R.id.etComment)).setText("Tall tree");
        activity.findViewById(R.id.btnSendComment).performClick();
        RecyclerView comments = list(activity, R.id.rvComments, 2);
        assertEquals("[So green, Tall tree]", StubServer.comments(4).toString());
        assertEquals("Tall tree", ((TextView) row(comments, 1).findViewById(R.id.tvComment)).getText().toString());
        // The new row shows the sent text with the user name set in setUp.
        assertEquals("Carol", ((TextView) row(comments, 1).findViewById(R.id.username)).getText().toString());
    }
}
