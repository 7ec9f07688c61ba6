/*
 * Shows a vertical feed of Image models in a RecyclerView. Each row is built from item_feed and
 * filled by PostViewHolder.bind. Click handlers set once per holder send likes, update the follow
 * icon, and pass the other taps to a PostActionListener. That listener must be set with
 * setActionListener before rows are tapped. The images list is held by reference and read at bind
 * and click time, so callers change it and then call updateImages. Calling showLoadingRow swaps
 * row 0 for a LoadingImageView until that view reports it has finished, and row 0 then goes back
 * to a feed row.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bumptech.glide.request.target.Target;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.filter.PixelTransformation;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.pug.ImageBookActivity2;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import de.hdodenhof.circleimageview.CircleImageView;
import com.evdalio.pixelart.colorbynumber.view.LoadingImageView;

import java.util.ArrayList;
import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_FEED = 1;
    public static final int VIEW_TYPE_LOADING = 2;

    public static final String ACTION_LIKE_BUTTON = "action_like_button_button";
    public static final String ACTION_LIKE_IMAGE = "action_like_image_button";

    /**
     * Holds position and active pairs; nothing in this adapter adds to the list or reads it.
     */
    private final List<ItemState> itemStates = new ArrayList<>();

    /**
     * While true, getItemViewType gives position 0 the loading type; showLoadingRow sets it and
     * the loader's finish callback clears it.
     */
    private boolean showLoading = false;
    private PostActionListener actionListener;
    public List<Image> images;

    public Context context;

    public PostAdapter(Context context, List<Image> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns the two known types, so the null result is never reached
        // from this adapter's own types.
        PostViewHolder holder = null;
        if (viewType == VIEW_TYPE_FEED) {
            final View view = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
            holder = new PostViewHolder(view, context);
            // Listeners are attached once when the holder is created, not on each bind. Each
            // handler reads getAdapterPosition when the click happens, so it still points at the
            // right image after the holder is recycled.
            bindClickListeners(view, holder);
        } else if (viewType == VIEW_TYPE_LOADING) {
            LoadingImageView imageView = new LoadingImageView(context);
            // Fills the parent's width and takes the loader's own height.
            imageView.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new LoadingViewHolder(imageView, context);
        }
        return holder;
    }

    private void bindClickListeners(final View view, final PostViewHolder holder) {
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onMoreClick(v, holder.getAdapterPosition());
            }
        });

        holder.feedCenterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // The payload names which control was tapped. This adapter does not override the
                // payload overload of onBindViewHolder, so the library's default rebinds the whole
                // row through the two-argument onBindViewHolder.
                notifyItemChanged(adapterPosition, ACTION_LIKE_IMAGE);
                if (context instanceof ImageBookActivity2) {
                    ((ImageBookActivity2) context).showLikedMessage();
                }
                // Sends the stored user id and the tapped image's id; the like button below does
                // the same, with only the payload differing.
                SandBoxDemoApplication.sendLike(AppPreferences.getInstance().getUserId(), images.get(adapterPosition).getId());
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                notifyItemChanged(adapterPosition, ACTION_LIKE_BUTTON);
                if (context instanceof ImageBookActivity2) {
                    ((ImageBookActivity2) context).showLikedMessage();
                }
                SandBoxDemoApplication.sendLike(AppPreferences.getInstance().getUserId(), images.get(adapterPosition).getId());
            }
        });

        holder.profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row's root view rather than the tapped layout, as the comment and tag
                // handlers also do.
                actionListener.onProfileClick(view, images.get(holder.getAdapterPosition()));
            }
        });

        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onCommentClick(view, images.get(holder.getAdapterPosition()));
            }
        });

        holder.tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onTagClick(view, images.get(holder.getAdapterPosition()));
            }
        });

         holder.followButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Image image = images.get(holder.getAdapterPosition());
                 // The current icon tells whether the user is followed; toggle it
                 if (((holder.followButton).getDrawable().getConstantState()).equals((context.getResources().getDrawable(R.drawable.ic_follow) .getConstantState()))) {
                     holder.followButton.setImageResource(R.drawable.ic_unfollow);
                     actionListener.onFollowClick(view, image, false);
                 } else {
                     holder.followButton.setImageResource(R.drawable.ic_follow);
                     actionListener.onFollowClick(view, image, true);
                 }
             }
         });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder this adapter creates is a PostViewHolder, LoadingViewHolder included, so
        // the cast holds for both view types.
        PostViewHolder holder = (PostViewHolder) viewHolder;
        // The row is bound before the view type is checked; the loading row only keeps its image.
        holder.bind(images.get(position));
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            bindLoadingHolder((LoadingViewHolder) holder);
        }
    }

    private void bindLoadingHolder(final LoadingViewHolder holder) {
        // The listener is replaced on each bind. When loading ends, the flag is cleared and row 0
        // is refreshed, so its type changes back to feed and the first image is bound into a new
        // feed holder.
        holder.loadingImage.setOnLoadingFinishedListener(new LoadingImageView.OnLoadingFinishedListener() {
            @Override
            public void onLoadingFinished() {
                showLoading = false;
                notifyItemChanged(0);
            }
        });
        holder.loadingImage.startLoading();
    }

    // While loading, the first row is shown as the loading view
    @Override
    public int getItemViewType(int position) {
        // The loading row takes the place of the first image instead of being added to it. With 5
        // images and the flag set, position 0 is loading and positions 1 to 4 are feed rows. With
        // no images there is no row 0, so no loader is shown.
        return showLoading && position == 0 ? VIEW_TYPE_LOADING : VIEW_TYPE_FEED;
    }

    @Override
    public int getItemCount() {
        // The count never includes an extra row for the loader.
        return images.size();
    }

    public void updateImages(boolean animated) {
        // The animated path reports every current image as inserted at the top, for example range
        // 0 to 9 for 10 images. The other path rebinds everything.
        if (animated) notifyItemRangeInserted(0, images.size());
        else notifyDataSetChanged();
    }

    public void setActionListener(PostActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void showLoadingRow() {
        showLoading = true;
        // Refreshing row 0 makes RecyclerView ask for its view type again, so it picks up the
        // loading type.
        notifyItemChanged(0);
    }

    public static class LoadingViewHolder extends PostViewHolder {

        /**
         * The same view that was passed to the superclass, kept under its own type so that loading
         * can be started and listened to.
         */
        LoadingImageView loadingImage;

        public LoadingViewHolder(LoadingImageView imageView, Context context) {
            super(imageView, context);
            loadingImage = imageView;
        }

        @Override
        public void bind(Image image) {
            // the loader has none of a feed row's views
            this.image = image;
        }
    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lookups happen once in the constructor, so bind can reuse these references on every
         * recycle.
         */
        ImageView feedCenterImage;
        CircleImageView avatar;
        TextView commentCount;
        TextView usernameText;
        TextSwitcher likesCounter;
        TextView tagText;
        ImageButton commentsButton;
        ImageButton moreButton;
        ImageView followButton;
        ImageButton likeButton;
        View likeBackground;
        ImageView likeIcon;
        ProgressBar progressBar;
        LinearLayout profileLayout;

        /**
         * Used to load the avatar and the main image and to resolve drawables.
         */
        Context context;
        /**
         * The model from the most recent bind; getImage returns it.
         */
        Image image;

        public PostViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            tagText = (TextView) itemView.findViewById(R.id.txtTag);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            followButton = (ImageView) itemView.findViewById(R.id.follow_me);
            commentCount = (TextView) itemView.findViewById(R.id.comment_count);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            profileLayout = (LinearLayout) itemView.findViewById(R.id.ivUserProfile);
            likesCounter = (TextSwitcher) itemView.findViewById(R.id.tsLikesCounter);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            feedCenterImage = (ImageView) itemView.findViewById(R.id.ivFeedCenter);
        }

        public void bind(Image model) {
            this.image = model;
            // Holders are recycled, so the like icon is reset to the outline on each bind rather
            // than keeping a previous row's state.
            likeButton.setImageResource(R.drawable.ic_heart_outline_grey);
            // setCurrentText changes the switcher's text without playing its animation.
            likesCounter.setCurrentText(model.getLikeCount());
            String link_image = model.getLink_image();

            usernameText.setText(model.getUsername());
            commentCount.setText(model.getCommenCount());
            progressBar.setVisibility(View.VISIBLE);

            // ic_follow means the image's user is in the app-wide followed set; the follow click
            // handler relies on this when it reads the icon back.
            if (SandBoxDemoApplication.followedUsers.contains(model.getUserId())) followButton.setImageResource(R.drawable.ic_follow);
            else followButton.setImageResource(R.drawable.ic_unfollow);

            if (model.getTag() != null) {
                // Only tags longer than one character are shown. "cat" becomes "#cat", while "a",
                // an empty tag or null all clear the view, so a recycled row never shows an old
                // tag.
                if(model.getTag().length()>1) tagText.setText("#" + model.getTag());
                else tagText.setText("");
            }
            else tagText.setText("");

            if (model.getUsers().getLink_profile() != null) {
                // The profile picture is center-cropped to 150 by 150 pixels; both callbacks are
                // left empty.
                Picasso.with(context).load(model.getUsers().getLink_profile()).centerCrop().resize(150,150).into(avatar,new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }
                    @Override
                    public void onError() {

                    }
                });
            } else {
                // A profile without a link gets a fixed drawable, so a recycled avatar is
                // overwritten in either case.
                avatar.setImageResource(R.drawable.test);
            }
            // Both the memory cache and the disk cache are skipped, so every bind fetches the
            // image again and runs PixelTransformation on it.
            com.bumptech.glide.Glide.with(context).load(link_image).skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{new PixelTransformation(context, "")})
                    .listener(new com.bumptech.glide.request.RequestListener() {
                @Override
                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide go on with its normal handling of the target. The
                    // spinner shown earlier in bind is hidden whether the load fails or succeeds.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(feedCenterImage);
        }

        public Image getImage() {
            return image;
        }
    }

    /**
     * Stores a position with a flag; the constructor's liked argument becomes the active field.
     */
    public static class ItemState {
        public int position;
        public boolean active;

        public ItemState(int position, boolean liked) {
            this.position = position;
            this.active = liked;
        }
    }

    /**
     * Only onMoreClick gets a position; the other callbacks get the Image at the clicked position.
     * For onFollowClick, isFollowing is true when the icon has just switched to ic_follow.
     */
    public interface PostActionListener {
        void onMoreClick(View v, int adapterPosition);

        void onCommentClick(View v, Image image);

        void onFollowClick(View v, Image image, boolean isFollowing);

        void onProfileClick(View v, Image image);

        void onTagClick(View v, Image image);
    }
}
