/*
 * Shows the categories as a grid of square tiles, each half the display width, with the name in
 * upper case and a pixelated picture loaded through Glide. onBindViewHolder reverses the order:
 * adapter position p is mapped to list index size-1-p, and bindItem uses only that index. Tapping
 * a tile starts OnlineActivity with the category's id and name, and for some indexes also shows an
 * interstitial ad.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.filter.PixelTransformation;
import com.evdalio.pixelart.colorbynumber.model.Categoty;
import com.evdalio.pixelart.colorbynumber.pug.OnlineActivity;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<Categoty> categories;
    private final int itemSize;

    public CategoryAdapter(Context context, List<Categoty> categories) {
        this.context = context;
        // The size is computed once here, so tiles keep this size until a new adapter is built.
        // For example, on a 1080 px wide display every tile is 540 by 540 px, which gives two per
        // row.
        this.itemSize = CommonUtils.getDisplayWidth(context) / 2;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_item_grid, parent, false);
        // The cast needs the RecyclerView to use a StaggeredGridLayoutManager; any other manager
        // makes it throw ClassCastException. The params exist because inflate was given the parent
        // with attachToRoot false.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view
                .getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        // Keeps each tile in a single column rather than stretching across the row.
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With 5 categories, position 0 binds index 4 and position 4 binds index 0, so the last
        // list entry is shown first.
        bindItem(holder, categories.size() -position -1);
    }
    private void bindItem(RecyclerView.ViewHolder holder, final int position) {
        CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OnlineActivity.class);
                // The extra named "position" holds the category id, not the tile's position.
                intent.putExtra("position", categories.get(position).getId());
                intent.putExtra("tag", categories.get(position).getName());
                context.startActivity(intent);
                // The ad follows startActivity and is skipped when the reversed index is a
                // multiple of 3. Indexes 0, 3 and 6 show no ad, while 1, 2, 4 and 5 do.
                if((position %3) != 0){
                    SandBoxDemoApplication.showInterstitialAd();
                }
            }
        });
        viewHolder.name.setText(categories.get(position).getName().toUpperCase());
        String url = categories.get(position).getLink_image();
        // With the memory cache skipped and the disk strategy set to NONE, each bind downloads and
        // transforms the image again.
        com.bumptech.glide.Glide.with(context).load(url)
                .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .transform(new PixelTransformation(context, ""))
                .into(viewHolder.avatar);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView name;
        RelativeLayout rootView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.image_view);
            name = (TextView) itemView.findViewById(R.id.category);
            rootView = (RelativeLayout) itemView.findViewById(R.id.root_view);
        }

    }
}
