/*
 * Lists comments with their author names and slides rows in with a fade the first time they
 * appear. Tapping a name opens that user's profile, launched from the hosting activity, which the
 * adapter casts from its context according to fromImageUser. animateItem tracks the highest
 * position animated so far. Once any entry animation ends, it stops animating further rows until
 * setAnimationsDone(false) reopens it. refresh and addComments replace or extend what is shown and
 * tell the RecyclerView which rows changed.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.model.Comment;
import com.evdalio.pixelart.colorbynumber.pug.CommentsActivity;
import com.evdalio.pixelart.colorbynumber.pug.ImageUserShow;
import com.evdalio.pixelart.colorbynumber.pug.UserProfileActivity;

import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<Comment> comments;
    /**
     * When false the context must be a CommentsActivity, otherwise an ImageUserShow, or the cast
     * in the name tap fails.
     */
    boolean fromImageUser = false;
    private Context context;
    private int avatarSize;
    private int visibleCount = 0;
    /**
     * Highest position that has started its slide-in; -1 lets position 0 animate first.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsDone = false;
    private boolean staggered = true;

    public CommentAdapter(Context context, List<Comment> comments) {
        super();
        this.context = context;
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.comment_avatar_size);
        this.comments = comments;
    }

    public CommentAdapter(Context context, List<Comment> comments, boolean fromImageUser) {
        super();
        this.context = context;
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.comment_avatar_size);
        this.comments = comments;
        this.fromImageUser = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new CommentHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        animateItem(viewHolder.itemView, position);
        CommentHolder holder = (CommentHolder) viewHolder;
        holder.commentText.setText(comments.get(position).getComment());
        holder.usernameText.setText(comments.get(position).getUsername());
        holder.usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The launch origin becomes (500, 0): the new array starts zeroed and only x is
                // shifted.
                int startingLocation[] = new int[2];
                startingLocation[0] += 500;
                if (!fromImageUser) {
                    UserProfileActivity.launch(startingLocation, (CommentsActivity) context, comments
                            .get(position).getUser_id(), comments.get(position).getUsername());
                } else {
                    UserProfileActivity.launch(startingLocation, (ImageUserShow) context, comments
                            .get(position).getUser_id(), comments.get(position).getUsername());
                }
            }
        });
    }

    // slides each newly shown row in until the first animation has finished
    private void animateItem(final View view, int position) {
        // A row animates only if its position is past lastAnimatedPosition, so scrolling back up
        // does not replay the slide.
        if (!animationsDone && !(position <= lastAnimatedPosition)) {
            lastAnimatedPosition = position;
            view.setTranslationY(100.f);
            view.setAlpha(0.f);
            // With staggering, each row waits 20 ms per position before starting, e.g. position 5
            // waits 100 ms; it then rises 100 px to its place and fades in over 300 ms.
            view.animate().translationY(0).alpha(1.f)
                    .setStartDelay(staggered ? (20 * (position)) : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The first animation to end closes animation for every row bound
                            // after it, so rows scrolled into view later appear without it.
                            animationsDone = true;
                        }
                    })
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the whole list, not visibleCount.
        return comments.size();
    }

    public void refresh() {
        // Resets the insertion counter to the full list size, then rebinds every row.
        visibleCount = comments.size();
        notifyDataSetChanged();
    }

    public void addComments(List<Comment> comments) {
        // Expects the new list to hold exactly one more comment at its end; with visibleCount at
        // 4, it becomes 5 and row 4 is announced as inserted.
        this.comments = comments;
        visibleCount++;
        notifyItemInserted(visibleCount - 1);
    }

    public void setAnimationsDone(boolean animationsDone) {
        this.animationsDone = animationsDone;
    }

    public void setStaggered(boolean staggered) {
        this.staggered = staggered;
    }

    public static class CommentHolder extends RecyclerView.ViewHolder {
        TextView commentText;
        TextView usernameText;

        public CommentHolder(View view) {
            super(view);
            commentText = (TextView) view.findViewById(R.id.tvComment);
            usernameText = (TextView) view.findViewById(R.id.username);
        }
    }
}
