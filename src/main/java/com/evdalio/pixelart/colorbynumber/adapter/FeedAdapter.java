/*
 * Shows a feed of images; each row carries the poster's avatar and name, a follow toggle, a tag,
 * like and comment counts, and the image drawn through PixelTransformation. Click listeners are
 * attached once per created row and read the holder's current adapter position at tap time, so
 * they follow the row as it is recycled and rebound. Likes go through
 * SandBoxDemoApplication.sendLike and redraw the row. Comment, profile, tag, more and follow taps
 * go to the ActionListener, which is called without a null check and so must be set before the
 * first such tap. showLoadingRow turns the first row into a LoadingImageView until its loader
 * reports finished, after which it returns to a normal row.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.filter.PixelTransformation;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.model.Image;
import com.evdalio.pixelart.colorbynumber.pug.ImageBookActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.evdalio.pixelart.colorbynumber.view.LoadingImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * Feed of image posts.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_FEED = 1;
    public static final int VIEW_TYPE_LOADING = 2;
    /**
     * getItemViewType only ever yields FEED or LOADING.
     */
    public static final int VIEW_TYPE_OTHER = 3;
    /**
     * Payloads passed with notifyItemChanged on a like; the center image and the like button each
     * have their own.
     */
    public static final String ACTION_LIKE_IMAGE = "action_like_image_button";
    public static final String ACTION_LIKE_BUTTON = "action_like_button_button";

    private final List<ItemState> itemStates = new ArrayList<>();
    /**
     * Held by reference; updateImages only tells the RecyclerView about changes already made to
     * this list.
     */
    public List<Image> images;
    Preferences preferences;
    public Context context;
    AdRequest adRequest;
    private ActionListener actionListener;
    /**
     * While true, position 0 is drawn as a loader instead of its image.
     */
    private boolean showLoading = false;

    public FeedAdapter(Context context, List<Image> images){
        super();
        this.context = context;
        this.images = images;
        adRequest = new AdRequest.Builder().build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than FEED or LOADING.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (viewType == VIEW_TYPE_FEED) {
            view = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
            viewHolder = new FeedHolder(view, context);
            // Listeners go on here rather than in onBindViewHolder so that each row gets them only
            // once.
            bindClickListeners(view, (FeedHolder) viewHolder);
        } else if (viewType == VIEW_TYPE_LOADING) {
            LoadingImageView loadingImageView = new LoadingImageView(context);
            loadingImageView.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // LoadingHolder extends FeedHolder, so onBindViewHolder can cast every holder to
            // FeedHolder.
            viewHolder = new LoadingHolder(loadingImageView, context);
        }
        return viewHolder;
    }

    private void bindClickListeners(final View view, final FeedHolder holder) {
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other callbacks, this one gets the position rather than the Image.
                actionListener.onMoreClick(v, holder.getAdapterPosition());
            }
        });

        holder.centerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Only the two-argument onBindViewHolder is overridden, so the payload goes to the
                // default three-argument version, which calls it and rebinds the whole row through
                // bind.
                notifyItemChanged(position, ACTION_LIKE_IMAGE);
                if (context instanceof ImageBookActivity) {
                    ((ImageBookActivity) context).showLikedMessage();
                }
                // Reports the like with the stored user id and this image's id; the position read
                // above must still index images.
                SandBoxDemoApplication.sendLike(AppPreferences.getInstance().getUserId(), images.get(position).getId());

            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Same steps as the center-image tap, but with the button's payload.
                notifyItemChanged(position, ACTION_LIKE_BUTTON);
                if (context instanceof ImageBookActivity) {
                    ((ImageBookActivity) context).showLikedMessage();
                }
                SandBoxDemoApplication.sendLike(AppPreferences.getInstance().getUserId(), images.get(position).getId());
            }
        });

        holder.profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row view is passed, not the tapped layout.
                actionListener.onProfileClick(view, images.get(holder.getAdapterPosition()));
            }
        });

        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onCommentsClick(view, images.get(holder.getAdapterPosition()));
            }
        });
        holder.tagText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionListener.onTagClick(view, images.get(holder.getAdapterPosition()));
            }
        });

        // the follow state is read back from the drawable currently shown
        holder.followImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Image image = images.get(holder.getAdapterPosition());
                // Comparing constant states tells whether the ImageView now shows the same
                // drawable as ic_follow. If it does, the icon switches to ic_unfollow and follow
                // false is reported; any other icon switches to ic_follow and reports true.
                if (holder.followImage.getDrawable().getConstantState().equals(context.getResources()
                        .getDrawable(R.drawable.ic_follow).getConstantState())) {
                    holder.followImage.setImageResource(R.drawable.ic_unfollow);
                    actionListener.onFollowChanged(view, image, false);
                } else {
                    holder.followImage.setImageResource(R.drawable.ic_follow);
                    actionListener.onFollowChanged(view, image, true);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final FeedHolder holder = (FeedHolder) viewHolder;
        holder.bind(images.get(position));
        // A loading row only keeps its image, then its loader is started.
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            // The loader gets a fresh finish listener and is restarted each time the loading row
            // is bound.
            bindLoader((LoadingHolder) viewHolder);
        }
    }

    private void bindLoader(LoadingHolder loadingHolder) {
        loadingHolder.loader.setOnLoadingFinishedListener(new LoadingImageView.OnLoadingFinishedListener() {
            @Override
            public void onLoadingFinished() {
                // The flag is cleared before notifying, so position 0 reports VIEW_TYPE_FEED again
                // and the RecyclerView swaps the loader back for a feed row showing the first
                // image.
                showLoading = false;
                notifyItemChanged(0);
            }
        });
        loadingHolder.loader.startLoading();
    }

    // while showLoading is set, the first row is drawn as a loader
    @Override
    public int getItemViewType(int position) {
        return showLoading && position == 0 ? VIEW_TYPE_LOADING : VIEW_TYPE_FEED;
    }

    @Override
    public int getItemCount() {
        // The loader takes the place of the first image rather than adding a row, so the count
        // stays images.size().
        return images.size();
    }

    /**
     * When animated, every current image is announced as inserted at the start: 10 images become
     * range (0, 10). Otherwise everything is rebound.
     */
    public void updateImages(boolean animated) {
        if (animated == true)
            notifyItemRangeInserted(0, images.size());
        else
            notifyDataSetChanged();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void showLoadingRow() {
        // Changing the view type at position 0 makes the RecyclerView create a LoadingHolder for
        // that row.
        showLoading = true;
        notifyItemChanged(0);
    }

    public static class FeedHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarImage;
        ImageView followImage;
        TextView usernameText;
        LinearLayout profileLayout;
        ImageView centerImage;
        ImageButton commentsButton;
        ImageButton moreButton;
        ImageButton likeButton;
        ImageView likeImage;
        View likeBackground;
        TextSwitcher likesCounter;
        TextView commentCount;
        TextView tagText;
        ProgressBar progressBar;
        FrameLayout frame;
        Image image;
        Context context;
        public FeedHolder(View view, Context context) {
            super(view);
            this.context = context;
            tagText = (TextView) view.findViewById(R.id.txtTag);
            avatarImage = (CircleImageView) view.findViewById(R.id.avatar);
            followImage = (ImageView) view.findViewById(R.id.follow_me);
            commentCount = (TextView) view.findViewById(R.id.comment_count);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            commentsButton = (ImageButton) view.findViewById(R.id.btnComments);
            usernameText = (TextView) view.findViewById(R.id.username);
            profileLayout = (LinearLayout) view.findViewById(R.id.ivUserProfile);
            likesCounter = (TextSwitcher) view.findViewById(R.id.tsLikesCounter);
            likeImage = (ImageView) view.findViewById(R.id.ivLike);
            likeBackground = view.findViewById(R.id.vBgLike);
            moreButton = (ImageButton) view.findViewById(R.id.btnMore);
            likeButton = (ImageButton) view.findViewById(R.id.btnLike);
            centerImage = (ImageView) view.findViewById(R.id.ivFeedCenter);
        }

        /**
         * Sets every view on each path because recycled rows keep values from their last image.
         * The center image is fetched with both the memory and disk caches turned off, so each
         * bind loads it from its link again.
         */
        public void bind(Image image) {
            this.image = image;
            // The like button always starts from the grey outline on bind, whatever was tapped
            // before.
            likeButton.setImageResource(R.drawable.ic_heart_outline_grey);
            // setCurrentText changes the counter without running the switcher's animation.
            likesCounter.setCurrentText(image.getLikeCount());
            String url = image.getLink_image();
            usernameText.setText(image.getUsername());
            commentCount.setText(image.getCommenCount());
            progressBar.setVisibility(View.VISIBLE);
            // A user in followedUsers gets ic_follow, which the follow tap later reads back as the
            // current state.
            if (SandBoxDemoApplication.followedUsers.contains(image.getUserId())) {
                followImage.setImageResource(R.drawable.ic_follow);
            } else {
                followImage.setImageResource(R.drawable.ic_unfollow);
            }
            if (image.getTag() != null){
                // Tags of one character or fewer are blanked; a tag "art" shows as "#art".
                if (image.getTag().length() > 1){
                    tagText.setText("#" + image.getTag());
                } else {
                    tagText.setText("");
                }
            } else {
                tagText.setText("");
            }
            if (image.getUsers() != null) {
               if (image.getUsers().getLink_profile() != null) {
                   // Loads the avatar center-cropped at 150 by 150 pixels, and the callbacks do
                   // nothing; rows without a user or a profile link fall back to the test
                   // drawable.
                   Picasso.with(context).load(image.getUsers().getLink_profile()).centerCrop()
                           .resize(150, 150).into(avatarImage, new com.squareup.picasso.Callback() {
                       @Override
                       public void onSuccess() {

                       }

                       @Override
                       public void onError() {

                       }
                   });
               } else {
                   avatarImage.setImageResource(R.drawable.test);
               }
            } else {
               avatarImage.setImageResource(R.drawable.test);
            }
            // the progress bar is hidden once loading succeeds or fails
            com.bumptech.glide.Glide.with(context).load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .transform(new PixelTransformation(context, ""))
                    .listener(new com.bumptech.glide.request.RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            // Returning false from both callbacks lets Glide carry on as usual, so
                            // the error or the loaded image still reaches centerImage.
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                    })
                    .into(centerImage);
        }

        public Image getImage() {
            return image;
        }
    }

    public static class LoadingHolder extends FeedHolder {
        LoadingImageView loader;

        public LoadingHolder(LoadingImageView view, Context context) {
            super(view, context);
            // Kept with its own type so bindLoader can set its listener and start it.
            this.loader = view;
        }

        @Override
        public void bind(Image image) {
            // the loader has none of a feed row's views
            this.image = image;

        }
    }

    /**
     * Callbacks for taps in a feed row. onMoreClick receives the adapter position, and the others
     * receive the row's Image.
     */
    public interface ActionListener {

        public void onCommentsClick(View v, Image image);

        public void onProfileClick(View v, Image image);

        /**
         * The position is the holder's adapter position at tap time.
         */
        public void onMoreClick(View v, int position);

        /**
         * follow is the new state: false after the icon turns to ic_unfollow, true after it turns
         * to ic_follow.
         */
        public void onFollowChanged(View view, Image image, boolean follow);

        public void onTagClick(View view, Image image);
    }

    public static class ItemState {
        public int count;
        public boolean liked;

        public ItemState(int count, boolean liked) {
            this.count = count;
            this.liked = liked;
        }
    }
}
