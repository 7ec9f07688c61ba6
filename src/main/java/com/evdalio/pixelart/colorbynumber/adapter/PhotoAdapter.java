/*
 * Shows remote photos as square tiles, a third of the display width by default or half with the
 * three-argument constructor, each pixelated by Glide with no caching and with a spinner until the
 * load ends. Tapping a photo sends a like for the current user, opens ImageUserShow with that
 * image's URL, author, like count, ids, avatar and tag, and then may show an interstitial ad.
 * bindPhoto also records the furthest position bound in lastAnimatedPosition. animateItem reads
 * that value to play a delayed scale-in animation and to pause further animation once it reaches
 * that position.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.request.target.Target;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.filter.PixelTransformation;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.pug.ImageUserShow;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;

import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final Context context;
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private boolean animationPaused = false;
    /**
     * Starts at -1 so that the first bind, at position 0, already counts as further.
     */
    private int lastAnimatedPosition = -1;
    Preferences preferences;
    private static final int BASE_DELAY_MS = 600;
    public List<Image> images;
    private final int itemSize;

    public PhotoAdapter(Context context, List<Image> images) {
        this.context = context;
        // On a 1080 px wide display every tile is 360 px, which gives three per row.
        this.itemSize = CommonUtils.getDisplayWidth(context) / 3;
        this.images = images;
    }

    /**
     * The flag's value is not read; choosing this overload is what gives half-width tiles, for
     * example 540 px on a 1080 px display.
     */
    public PhotoAdapter(Context context, List<Image> images, boolean twoColumns) {
        this.context = context;
        this.itemSize = CommonUtils.getDisplayWidth(context) / 2;
        this.images = images;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_photo, parent, false);
        // The cast needs the RecyclerView to use a StaggeredGridLayoutManager, or it throws
        // ClassCastException.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view
                .getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }

    private void bindPhoto(final PhotoViewHolder holder, final int position) {
        final String imageUrl = images.get(position).getLink_image();

        // The spinner stays up until either listener callback hides it, whether the load succeeds
        // or fails.
        holder.progressBar.setVisibility(View.VISIBLE);
        com.bumptech.glide.Glide.with(context).load(imageUrl)
                .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .transform(new PixelTransformation(context, ""))
                .listener(new com.bumptech.glide.request.RequestListener() {
                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.photo);

        // Remember the furthest bound position
        if (lastAnimatedPosition < position) {
            lastAnimatedPosition = position;
        }
        // Get some information from Remote Image
        final String avatarUrl = images.get(position).getUsers().getLink_profile();

        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A like is sent on every tap, before the detail screen opens.
                SandBoxDemoApplication.sendLike(AppPreferences.getInstance().getUserId(), images.get(position).getId());
                // The location passed on is always the fixed point {500, 0}, not the tapped view's
                // position on screen.
                int[] loc = new int[2];
                loc[0] += 500;

                String name = images.get(position).getUsername();
                // The fallback title is used when the image has no username; a missing tag becomes
                // an empty string below.
                if(name == null) name = "Coloring Book";

                String tag =  "";
                if(images.get(position).getTag() != null){
                    tag = images.get(position).getTag();
                }

                ImageUserShow.start(loc, context, imageUrl, name
                        , images.get(position).getLikeCount(),  images.get(position).getUserId(),  images.get(position).getId(), avatarUrl, tag);

                // roll is 1..50. An ad shows when it is divisible by 3 or 5, which covers 16 +
                // 10 - 3 = 23 of the 50 values.
                int roll = (new Random()).nextInt(50) + 1;
                // The else-if shows at most one ad per tap, even when the roll is divisible by
                // both 3 and 5, as 15, 30 or 45 are.
                if ((roll % 3) == 0) {
                    SandBoxDemoApplication.showInterstitialAd();
                } else if ((roll % 5) == 0) SandBoxDemoApplication.showInterstitialAd();
            }
        });

    }

    /**
     * Unless animation is paused, scales the tile from 0 to full size over 200 ms after a delay of
     * 600 ms plus 30 ms per position; for example, position 10 starts after 900 ms. Reaching the
     * furthest bound position pauses all later animation.
     */
    private void animateItem(PhotoViewHolder holder) {

        if (!animationPaused) {
            // pause animation
            if (lastAnimatedPosition == holder.getPosition()) {
                setAnimationPaused(true);
            }

            long delay = BASE_DELAY_MS + holder.getPosition() * 30;
            holder.root.setScaleY(0);
            holder.root.setScaleX(0);
            holder.root.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setStartDelay(delay)
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Animation stays off once set to true, until something sets it back to false.
     */
    public void setAnimationPaused(boolean animationPaused) {
        this.animationPaused = animationPaused;
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        FrameLayout root;
        ProgressBar progressBar;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.root = itemView.findViewById(R.id.flRoot);
            this.photo = (ImageView) itemView.findViewById(R.id.ivPhoto);
            this.progressBar = itemView.findViewById(R.id.progress_bar1);
        }

    }
}
