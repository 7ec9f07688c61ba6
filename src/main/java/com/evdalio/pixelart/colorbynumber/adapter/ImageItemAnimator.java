/*
 * Plays a like animation on feed and post rows without rebuilding them. During pre-layout,
 * recordPreLayoutInformation looks through a changed row's payloads for a like action and records
 * it in a LikeHolderInfo. animateChange then recognises that record, picks the like views from the
 * feed or post holder, and runs playLike on them. Every change, with or without a like, is still
 * handed to the default change animation afterwards.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.List;

/**
 * The feeds' item animator. A row changed with a like payload (ACTION_LIKE_IMAGE from a tap on
 * the picture, ACTION_LIKE_BUTTON from the like button) keeps its view and plays the like: the
 * like button bounces and the counter shows one more, and a tap on the picture also pops the big
 * heart over it. Other changes animate as usual.
 */
public class ImageItemAnimator extends DefaultItemAnimator {

    /**
     * Both interpolators are shared by every row. OVERSHOOT with tension 4 makes a view grow past
     * full size before it settles back, which gives the bounce.
     */
    private static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();
    private static final OvershootInterpolator OVERSHOOT = new OvershootInterpolator(4);

    @NonNull
    @Override
    public ItemHolderInfo recordPreLayoutInformation(@NonNull RecyclerView.State state, @NonNull RecyclerView.ViewHolder viewHolder,
                                                     int changeFlags, @NonNull List<Object> payloads) {
        // This is an equality test, not a bit test, so a change whose flags carry anything besides
        // FLAG_CHANGED gets the default info.
        if (changeFlags == FLAG_CHANGED) {
            for (Object payload : payloads) {
                if (FeedAdapter.ACTION_LIKE_IMAGE.equals(payload) || FeedAdapter.ACTION_LIKE_BUTTON.equals(payload)) {
                    // The first like payload found wins. setFrom still copies the view's bounds,
                    // so the default change animation has positions to work with.
                    return new LikeHolderInfo((String) payload).setFrom(viewHolder);
                }
            }
        }
        return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder,
                                 @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
        // A LikeHolderInfo on any other holder type plays nothing extra. The two holder types name
        // their heart view differently (likeImage and likeIcon).
        if (preInfo instanceof LikeHolderInfo) {
            if (newHolder instanceof FeedAdapter.FeedHolder) {
                FeedAdapter.FeedHolder holder = (FeedAdapter.FeedHolder) newHolder;
                playLike(((LikeHolderInfo) preInfo).action, holder.likeButton, holder.likesCounter, holder.likeBackground, holder.likeImage);
            } else if (newHolder instanceof PostAdapter.PostViewHolder) {
                PostAdapter.PostViewHolder holder = (PostAdapter.PostViewHolder) newHolder;
                playLike(((LikeHolderInfo) preInfo).action, holder.likeButton, holder.likesCounter, holder.likeBackground, holder.likeIcon);
            }
        }
        // Handing on to super keeps the default animator's pending lists and dispatch calls
        // intact, and its result is returned as is.
        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    private void playLike(String action, View likeButton, TextSwitcher likesCounter, final View heartBackground, final View heart) {
        // The button starts at a fifth of its size and grows back to 1 over 300 ms, overshooting
        // on the way.
        likeButton.setScaleX(0.2f);
        likeButton.setScaleY(0.2f);
        likeButton.animate().scaleX(1).scaleY(1).setDuration(300).setInterpolator(OVERSHOOT).start();

        // The counter's visible TextView holds the current count. After trimming, " 12" becomes
        // "13", and setText makes the switcher swap to its other view with the new text.
        CharSequence count = ((TextView) likesCounter.getCurrentView()).getText();
        try {
            likesCounter.setText(String.valueOf(Integer.parseInt(count.toString().trim()) + 1));
        } catch (NumberFormatException e) {
            // a count that is no number is left as it is
        }

        // Only a tap on the picture pops the big heart; the like button alone gets just the bounce
        // and the count.
        if (FeedAdapter.ACTION_LIKE_IMAGE.equals(action)) {
            heartBackground.setVisibility(View.VISIBLE);
            heart.setVisibility(View.VISIBLE);
            // The background grows from 0.1 to full size while fading from opaque to clear over
            // 400 ms. The heart grows over the same time but overshoots.
            heartBackground.setScaleX(0.1f);
            heartBackground.setScaleY(0.1f);
            heartBackground.setAlpha(1f);
            heart.setScaleX(0.1f);
            heart.setScaleY(0.1f);
            heartBackground.animate().scaleX(1).scaleY(1).alpha(0).setDuration(400).setInterpolator(DECELERATE).start();
            heart.animate().scaleX(1).scaleY(1).setDuration(400).setInterpolator(OVERSHOOT)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A ViewPropertyAnimator keeps its listener for later animate() calls
                            // on the same view. Clearing it stops a later animation from hiding
                            // the heart again.
                            heart.animate().setListener(null);
                            heart.setVisibility(View.INVISIBLE);
                            heartBackground.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        }
    }

    /**
     * Carries the like action from recordPreLayoutInformation to animateChange.
     */
    private static class LikeHolderInfo extends ItemHolderInfo {
        final String action;

        LikeHolderInfo(String action) {
            this.action = action;
        }
    }
}
