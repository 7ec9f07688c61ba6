/*
 * Shows one shared pixel-art image with its author, like count, tag, follow toggle and comments,
 * all fed from the intent extras that start() writes. onCreate binds the views, loads the avatar
 * with Picasso and the image with Glide through PixelTransformation, and sets the follow icon from
 * SandBoxDemoApplication.followedUsers only once the image has arrived. Tapping the follow icon
 * swaps it at once and then calls requestFollow, which puts the icon back if the server call
 * fails. loadComments fetches comments by image id and setupCommentList turns them into a fresh
 * CommentAdapter; onResume repeats the load so the list is current after CommentsActivity closes.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.adapter.CommentAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.model.Comment;
import com.evdalio.pixelart.colorbynumber.model.CommentResponse;
import com.evdalio.pixelart.colorbynumber.filter.PixelTransformation;
import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.ResponseBody;

import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImageUserShow extends BaseToolbarActivity {

  ImageView image;
  RecyclerView commentList;
  TextView usernameView, tagView;
  Preferences preferences;
  TextView likeView;
  CircleImageView avatarView;
  ImageButton commentButton;
  /**
   * Copied from the intent extras in onCreate; userId and username also go to the profile screen
   * and into the follow request.
   */
  String linkUrl, username, likeCount, userId, avatarUrl, tag;
  /**
   * Server id of the image; it keys the comment fetch and is passed on to CommentsActivity.
   */
  int imageId;
  List<Comment> comments;
  LinearLayout profileLayout;
  /**
   * True only when the screen is created without saved state; the first onCreateOptionsMenu call
   * clears it.
   */
  private boolean firstLaunch;
  CommentAdapter commentAdapter;
  CoordinatorLayout contentLayout;

  ImageView followButton;

  ProgressBar progressBar;

  /**
   * Extra keys shared by start(), which writes them, and onCreate, which reads them back, so a key
   * renamed in one place must change in both.
   */
  private static final String LINK_KEY = "link";
  private static final String USERNAME_KEY = "username";
  private static final String USER_ID_KEY = "userid";
  private static final String LIKE_KEY = "like";
  private static final String IMAGE_ID_KEY = "image_id";
  private static final String AVATAR_KEY = "avatar";
  private static final String TAG_KEY = "tag";
  private static final int THUMBNAIL_SIZE = 300;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(pixelart.unicorn.colorbynumber.paintbynumber.R.layout.layout_image_user_show);
    // getExtras() is expected to be non-null, so this screen must be opened through start() or an
    // intent carrying the same extras.
    linkUrl = getIntent().getExtras().getString(LINK_KEY);
    username = getIntent().getExtras().getString(USERNAME_KEY);
    likeCount = getIntent().getExtras().getString(LIKE_KEY);
    userId = getIntent().getExtras().getString(USER_ID_KEY);
    imageId = getIntent().getExtras().getInt(IMAGE_ID_KEY);
    avatarUrl = getIntent().getExtras().getString(AVATAR_KEY);
    tag = getIntent().getExtras().getString(TAG_KEY);
    toolbar = (Toolbar) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.toolbar);
    avatarView = (CircleImageView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.avatar);
    contentLayout = (CoordinatorLayout) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.content);

    progressBar = (ProgressBar) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.progress_bar);

    followButton = (ImageView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.follow_me);
    tagView = (TextView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.txtTag);
    commentButton = (ImageButton) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.comment);
    commentList = (RecyclerView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.rvComments);
    profileLayout = (LinearLayout) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.ivUserProfile);
    likeView = (TextView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.like);
    usernameView = (TextView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.username);
    likeView = (TextView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.like);
    image = (ImageView) findViewById(pixelart.unicorn.colorbynumber.paintbynumber.R.id.ivFeedCenter);

    toolbar.setNavigationIcon(pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_arrow_back_white_24dp);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    // Needs a non-null tag; only tags longer than one character get a hash, so "cats" shows as
    // "#cats" while "a" or "" leave the label empty.
    if (tag.length() > 1) {
      tagView.setText("#" + tag);
    } else {
      tagView.setText("");
    }



    tagView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Only the x offset of the start location is set, to 500; y stays 0.
        int[] startingLocation = new int[2];
        startingLocation[0] += 500;
        ImageByTagActivity.launch(startingLocation, ImageUserShow.this, tag);
        overridePendingTransition(0, 0);
      }
    });

    if (savedInstanceState == null) {
      firstLaunch = true;
    }

    // toggles the follow icon, then sends the new state to the server
    followButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        boolean follow;

        // The icon itself holds the follow state: ic_follow means the author is followed, so a tap
        // on it switches to ic_unfollow and asks to unfollow, and any other drawable switches to
        // ic_follow and asks to follow. Comparing constant states matches drawables loaded from
        // the same resource.
        if (followButton.getDrawable().getConstantState().equals(getResources().getDrawable(pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_follow).getConstantState())) {
          followButton.setImageResource(pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_unfollow);
          follow = false;
        } else {
          followButton.setImageResource(pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_follow);
          follow = true;
        }

        requestFollow(follow);
      }
    });

    usernameView.setText(username);
    likeView.setText(likeCount + " likes");
    progressBar.setVisibility(View.VISIBLE);

    // Refreshes followedUsers for the signed-in user before the image listener below reads it.
    SandBoxDemoApplication.fetchFollows(AppPreferences.getInstance().getUserId());

    if (avatarUrl != null) {
      Picasso.with(this).load(avatarUrl)
        .centerCrop()
        .resize(100, 100)
        .into(avatarView, new com.squareup.picasso.Callback() {
          @Override public void onSuccess() {

          }

          @Override public void onError() {

          }
        });
    }

    // Both caches are skipped, so every visit downloads the image again and runs
    // PixelTransformation on it again.
    Glide.with(this)
      .load(linkUrl)
      .skipMemoryCache(true)
      .diskCacheStrategy(DiskCacheStrategy.NONE)
      .bitmapTransform(new com.bumptech.glide.load.Transformation[] { new PixelTransformation(this, "") })
      .listener(new RequestListener() {
        @Override public boolean onException(Exception e, Object model, Target target,
                                      boolean isFirstResource) {
          progressBar.setVisibility(View.GONE);

          // Returning false lets Glide carry on with its default handling; the spinner is hidden
          // whether the load fails or succeeds.
          return false;
        }

        @Override public boolean onResourceReady(Object resource, Object model, Target target,
                                      boolean isFromMemoryCache, boolean isFirstResource) {
          progressBar.setVisibility(View.GONE);
          // The follow icon is set only after the image has loaded; until then the button shows
          // the layout's drawable, and a failed load leaves it that way.
          if (SandBoxDemoApplication.followedUsers.contains(userId)) {
            followButton.setImageResource(pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_follow);
          } else {
            followButton.setImageResource(pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_unfollow);
          }
          return false;
        }
      })
      .into(image);

    profileLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        int[] startingLocation = new int[2];
        startingLocation[0] += 500;
        UserProfileActivity.launch(startingLocation, ImageUserShow.this, userId, username);
        overridePendingTransition(0, 0);
      }
    });

    loadComments();

    commentButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(ImageUserShow.this, CommentsActivity.class);
        int[] drawingStart = new int[2];
        intent.putExtra("arg_drawing_start_location", drawingStart[1]);
        intent.putExtra("image_id", imageId);
        startActivity(intent);
        overridePendingTransition(0, 0);

        // nextInt(50) + 1 gives 1 to 50, and five of those (9, 18, 27, 36, 45) are multiples of 9,
        // so about one tap in ten also shows an interstitial ad.
        int randomValue = new Random().nextInt(50) + 1;
        if (randomValue % 9 == 0) {
          SandBoxDemoApplication.showInterstitialAd();
        }
      }
    });
  }

  /**
   * Fetches the comments for imageId. A successful answer replaces the list and builds a new
   * adapter, while a failed call only logs and leaves any list already shown in place. Each call
   * builds its own Retrofit instance.
   */
  public void loadComments() {
    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl("https://api.example/colorpixel/public/api/v1/")
      .addConverterFactory(GsonConverterFactory.create())
      .build();
    Service service = retrofit.create(Service.class);
    service.getCommentByImage(imageId + "").enqueue(new Callback<CommentResponse>() {
      @Override public void onResponse(Call<CommentResponse> call,
                                         Response<CommentResponse> response) {
        if (response.isSuccessful()) {
          comments = response.body().getData();
          setupCommentList();
        }

      }

      @Override public void onFailure(Call<CommentResponse> call, Throwable t) {
        t.printStackTrace();
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // Runs right after onCreate too, and again when CommentsActivity closes, so newly posted
    // comments show up.
    loadComments();
  }

  /**
   * Sends the same followUser call for the signed-in user and the shown author whichever way the
   * icon went; follow only picks the snackbar text and which icon to restore if the call fails.
   */
  private void requestFollow(final boolean follow) {
    Retrofit retrofit = new Retrofit.Builder()
      .baseUrl("https://api.example/colorpixel/public/api/v1/")
      .addConverterFactory(GsonConverterFactory.create())
      .build();
    Service service = retrofit.create(Service.class);
    service.followUser(AppPreferences.getInstance().getUserId(), userId).enqueue(new Callback<ResponseBody>() {
      @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // the feeds' rows read the follow state from followedUsers
        SandBoxDemoApplication.fetchFollows(AppPreferences.getInstance().getUserId());
        // A non-2xx answer is routed through onFailure so the icon reverts just as on a network
        // error; for example, a 500 after tapping to follow turns the icon back to ic_unfollow.
        if (!response.isSuccessful()) {
          onFailure(call, new Throwable("follow_user answered " + response.code()));
          return;
        }
        if (follow) {
          Snackbar.make(contentLayout, "You just follow " + username, Snackbar.LENGTH_SHORT).show();
        } else {
          Snackbar.make(contentLayout, "You just unfollow " + username, Snackbar.LENGTH_SHORT).show();
        }

      }

      @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
        t.printStackTrace();
        // Undoes the swap made in the click handler: a failed follow restores ic_unfollow, and a
        // failed unfollow restores ic_follow.
        followButton.setImageResource(follow ? pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_unfollow : pixelart.unicorn.colorbynumber.paintbynumber.R.drawable.ic_follow);
      }
    });
  }

  /**
   * Builds a new CommentAdapter over the latest comments on each load rather than updating the old
   * one.
   */
  private void setupCommentList() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    commentList.setLayoutManager(layoutManager);
    commentList.setHasFixedSize(true);
    commentAdapter = new CommentAdapter(this, comments, true);
    commentList.setAdapter(commentAdapter);
    commentList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    commentList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Marks the adapter's animations done on the first drag; later drags set the same flag
        // again.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          commentAdapter.setAnimationsDone(true);
        }
      }
    });
  }

  /**
   * Inflates no menu; it only clears firstLaunch and returns true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    if (firstLaunch) {
      firstLaunch = false;
    }

    return true;
  }

  /**
   * Packs the screen's data under the same keys onCreate reads and opens the screen from context.
   */
  public static void start(final int[] startingLocation, Context context, final String link,
                           final String username, final String likeCount, final String userId,
                           final int imageId, final String avatar, final String tag) {
    Intent intent = new Intent(context, ImageUserShow.class);
    intent.putExtra(LIKE_KEY, likeCount);
    intent.putExtra(LINK_KEY, link);
    intent.putExtra(USERNAME_KEY, username);
    intent.putExtra(USER_ID_KEY, userId);
    intent.putExtra(IMAGE_ID_KEY, imageId);
    intent.putExtra(AVATAR_KEY, avatar);
    intent.putExtra(TAG_KEY, tag);
    context.startActivity(intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }
}
