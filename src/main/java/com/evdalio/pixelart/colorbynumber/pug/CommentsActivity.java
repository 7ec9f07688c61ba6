/*
 * Shows and adds comments for one picture. onCreate finds the views, reads the picture id, builds
 * a Retrofit Service and calls loadComments. sendComment posts through the same service and, once
 * the server accepts the post, calls loadComments again with afterPost set. Both calls are
 * enqueued, and Retrofit on Android runs their callbacks on the main thread, so they may touch
 * views directly. comments holds the latest list the server returned.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdalio.pixelart.colorbynumber.adapter.CommentAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.Comment;
import com.evdalio.pixelart.colorbynumber.model.CommentResponse;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import java.util.List;

import okhttp3.ResponseBody;
import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A picture's comments ("image_id"): lists them, posts what the user writes and shows the new
 * list. The screen grows out of the height it was opened from ("arg_drawing_start_location").
 */
public class CommentsActivity extends BaseToolbarActivity {

    public static final String ARG_DRAWING_START_LOCATION = "arg_drawing_start_location";
    private static final String IMAGE_ID_KEY = "image_id";

    LinearLayout contentRoot;
    RecyclerView commentList;
    EditText commentInput;
    Button sendButton;
    Service service;
    List<Comment> comments;
    private CommentAdapter commentAdapter;
    private int imageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        contentRoot = (LinearLayout) findViewById(R.id.contentRoot);
        commentList = (RecyclerView) findViewById(R.id.rvComments);
        commentInput = (EditText) findViewById(R.id.etComment);
        sendButton = (Button) findViewById(R.id.btnSendComment);
        // With no id in the intent, the screen asks for picture 0.
        imageId = getIntent().getIntExtra(IMAGE_ID_KEY, 0);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        commentList.setLayoutManager(new LinearLayoutManager(this));

        // Only on a fresh start, so recreating the screen after a rotation doesn't replay the grow
        // animation.
        if (savedInstanceState == null) {
            contentRoot.setScaleY(0.1f);
            // The pivot is the y position the caller passed, so the content unfolds from there;
            // without it the value is 0 and it grows from the top.
            contentRoot.setPivotY(getIntent().getIntExtra(ARG_DRAWING_START_LOCATION, 0));
            contentRoot.animate().scaleY(1).setDuration(200).start();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/colorpixel/public/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(Service.class);
        loadComments(false);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    /**
     * Reads the picture's comments; after a post only the new last row is announced.
     */
    private void loadComments(final boolean afterPost) {
        // The service takes the id as a string, hence the concatenation.
        service.getCommentByImage(imageId + "").enqueue(new Callback<CommentResponse>() {
            @Override
            public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                // A failed status, or a body without data, leaves the current list on screen.
                if (response.isSuccessful() && response.body().getData() != null) {
                    comments = response.body().getData();
                    // A reload after posting reuses the existing adapter and scrolls to the last
                    // row; the first load, or a post before any list arrived, builds a new
                    // adapter.
                    if (afterPost && commentAdapter != null) {
                        commentAdapter.addComments(comments);
                        commentList.smoothScrollToPosition(comments.size() - 1);
                    } else {
                        commentAdapter = new CommentAdapter(CommentsActivity.this, comments);
                        commentList.setAdapter(commentAdapter);
                        commentAdapter.refresh();
                    }
                }
            }

            @Override
            public void onFailure(Call<CommentResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void sendComment() {
        final String text = commentInput.getText().toString().trim();
        // Input of only whitespace is dropped without a request.
        if (text.isEmpty()) {
            return;
        }
        // Disabled while the post is in flight so repeated taps can't send the same comment twice;
        // both callbacks enable it again.
        sendButton.setEnabled(false);
        AppPreferences preferences = AppPreferences.getInstance();
        service.postComment(preferences.getUserName(), preferences.getUserId(), imageId, text)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        sendButton.setEnabled(true);
                        if (response.isSuccessful()) {
                            // The text is cleared only on success, so after a failure it stays for
                            // another try.
                            commentInput.setText("");
                            loadComments(true);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        sendButton.setEnabled(true);
                    }
                });
    }
}
