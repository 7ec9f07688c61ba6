/*
 * Binds a list of UserColorProperty records to square grid cells and opens EditActivity when a
 * cell is tapped. For each record it picks one image source, in order. A saved file whose name
 * contains "finish" is shown as is. Otherwise the same name with "finish" removed is shown through
 * TranslucentPixelTransformation if that file is saved. Otherwise a bundled asset under
 * offlinework is shown with the same transformation. The adapter keeps a reference to the caller's
 * list and reads it by position, so the caller owns that list.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.UserColorProperty;
import com.evdalio.pixelart.colorbynumber.pug.EditActivity;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.FileUtils;
import com.evdalio.pixelart.colorbynumber.filter.TranslucentPixelTransformation;

import java.util.ArrayList;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class OfflineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    ArrayList<UserColorProperty> items;
    /**
     * Side length in pixels of every cell, fixed at construction as half the display width. For
     * example, a 1080-pixel-wide display gives 540, so two cells together match the screen width.
     */
    private final int itemSize;

    public OfflineAdapter(Context context, ArrayList<UserColorProperty> items) {
        this.context = context;
        this.items = items;
        this.itemSize = CommonUtils.getDisplayWidth(context) / 2;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_offline, parent, false);
        // The cast needs the RecyclerView to use a StaggeredGridLayoutManager, because inflating
        // against the parent makes it supply layout params of that manager's type.
        // setFullSpan(false) keeps each cell inside one column instead of stretching across the
        // row.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new OfflineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    private void bindItem(RecyclerView.ViewHolder holder, final int position) {
        OfflineViewHolder offlineViewHolder = (OfflineViewHolder) holder;
        final UserColorProperty item = items.get(position);
        // Absolute path in app-private storage, used only for loading. FileUtils.fileExists is
        // given the relative name instead.
        String picturePath = context.getFilesDir().getAbsolutePath() + "/" + item.getOriginalFilePath();
        // All three branches skip both Glide caches, so a picture rewritten on disk under the same
        // name shows its new content on the next bind.
        if (FileUtils.fileExists(context, item.getOriginalFilePath()) && item.getOriginalFilePath().contains("finish")) {
            Glide.with(context)
                    .load(picturePath)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(offlineViewHolder.imageView);
        } else if (FileUtils.fileExists(context, item.getOriginalFilePath().replace("finish", ""))) {
            // Reached when no finished file is shown. The stored name has "finish" removed, so
            // "cat.pngfinish" becomes "cat.png", and that base file is drawn with the translucent
            // filter.
            Glide.with(context)
                    .load(picturePath.replace("finish", ""))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new BitmapTransformation[]{new TranslucentPixelTransformation(context, "")})
                    .into(offlineViewHolder.imageView);
        } else {
            // Falls back to the copy packaged in the app assets under offlinework, using the
            // stored name unchanged.
            Glide.with(context)
                    .load("file:///android_asset/offlinework/" + item.getOriginalFilePath())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new BitmapTransformation[]{new TranslucentPixelTransformation(context, "")})
                    .into(offlineViewHolder.imageView);
        }

        offlineViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(context, EditActivity.class);
                // Both extras carry the name without "finish", so tapping a finished picture
                // reopens its base file in the editor.
                nextScreen.putExtra("file_name", item.getOriginalFilePath().replace("finish", ""));
                nextScreen.putExtra("online", true);
                nextScreen.putExtra("FILE", item.getOriginalFilePath().replace("finish", ""));
                nextScreen.putExtra("TAG", "offline");
                context.startActivity(nextScreen);
            }
        });
    }

    /**
     * Holds the views of one item_offline cell, looked up once when the holder is created and
     * reused on every rebind.
     */
    static class OfflineViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        ImageView imageView;
        ImageView vipBadge;

        public OfflineViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_view_bitmap);
            vipBadge = (ImageView) view.findViewById(R.id.image_vip);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
        }
    }
}
