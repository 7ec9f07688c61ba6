/*
 * Lists the top users with name, score and avatar, and highlights the row of the user whose id is
 * stored in AppPreferences. Avatars load through Picasso at 150 by 150 px, or use a bundled
 * drawable when the user has no link. The click listener is attached once per holder in
 * onCreateViewHolder and reads the holder's adapter position at tap time. It opens
 * UserProfileActivity from the tapped row's centre and shows an interstitial ad for odd positions.
 * The user list is a static field, so every instance reads the list given to the most recent
 * constructor.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.model.TopUserItem;
import com.evdalio.pixelart.colorbynumber.pug.TopUserActivity;
import com.evdalio.pixelart.colorbynumber.pug.UserProfileActivity;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.prefs.Preferences;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class TopUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor assigns this static field through this, so a newer adapter replaces the list
     * that every existing instance reads.
     */
    public static List<TopUserItem> topUsers;
    public Context context;
    public static Preferences preferences;

    public TopUserAdapter(Context context, List<TopUserItem> topUsers) {
        this.context = context;
        this.topUsers = topUsers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_top_user, parent, false);
        TopUserViewHolder holder = new TopUserViewHolder(view, context);
        setupClick(view, holder);
        return holder;
    }

    private void setupClick(View view, final TopUserViewHolder holder) {
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder is reused for other rows
                // after it is created.
                final int position = holder.getAdapterPosition();
                final int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                // Moves x to the horizontal centre of the row and leaves y at its top edge. For
                // example, a row at x = 40 and 200 px wide gives 140.
                loc[0] += v.getWidth() / 2;
                // The context must be a TopUserActivity, or this cast throws ClassCastException.
                UserProfileActivity.launch(loc, (TopUserActivity) context,
                        topUsers.get(position).getUserId(), topUsers.get(position).getUserName());
                // The ad shows for positions 1, 3, 5 and so on, after the profile screen is
                // launched.
                if (position % 2 != 0)
                    SandBoxDemoApplication.showInterstitialAd();
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopUserViewHolder item = (TopUserViewHolder) holder;
        item.bind(topUsers.get(position));
    }

    @Override
    public int getItemCount() {
        return topUsers.size();
    }

    public static class TopUserViewHolder extends RecyclerView.ViewHolder {
        TextView score;
        TextView userName;
        CircleImageView avatar;
        RelativeLayout root;
        TopUserItem user;
        Context context;
        ProgressBar progressBar;

        public TopUserViewHolder(View itemView, Context context) {
            super(itemView);
            score = itemView.findViewById(R.id.score);
            userName = itemView.findViewById(R.id.name);
            avatar = itemView.findViewById(R.id.avatar);
            root = itemView.findViewById(R.id.iv_top_user);
            progressBar = itemView.findViewById(R.id.progress_bar);
            this.context = context;
        }

        public void bind(TopUserItem user) {
            this.user = user;
            this.userName.setText(user.getUserName());
            this.score.setText(user.getScore());
            this.progressBar.setVisibility(View.VISIBLE);
            // Without a profile link, the default drawable is set and the spinner is hidden at
            // once, since no load callback will come.
            if (user.getLink_profile() != null) {
                Picasso.with(context).load(user.getLink_profile())
                        .centerCrop().resize(150, 150)
                        .into(avatar, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                avatar.setImageResource(R.drawable.test);
                progressBar.setVisibility(View.GONE);
            }

            // Both branches set a colour because holders are reused; otherwise a recycled row
            // would keep the highlight. getUserId must not be null, since equals is called on it.
            if (user.getUserId().equals(AppPreferences.getInstance().getUserId())) {
                root.setBackgroundColor(context.getResources().getColor(R.color.selector_collections_faces));
            } else {
                root.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
    }
}
