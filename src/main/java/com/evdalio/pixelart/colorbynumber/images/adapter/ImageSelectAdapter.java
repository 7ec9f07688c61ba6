/*
 * Lists the device's images as a grid of thumbnails and reports the one tapped. setFilter clears
 * the list and refills it through query, which reads the DATA column of one MediaStore table,
 * newest first. onBindViewHolder loads each path with Glide, and the click listener set in
 * onCreateViewHolder looks the tapped row up in the same list. The constructor fills the list, so
 * it is ready before the RecyclerView asks for items.
 */
package com.evdalio.pixelart.colorbynumber.images.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evdalio.pixelart.colorbynumber.images.util.SelectedImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * The device's images from MediaStore, newest first, as a grid of thumbnails; a tap hands the
 * image to the listener.
 */
public class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.ImageViewHolder> {

    public interface OnImageSelectedListener {
        void onImageSelected(SelectedImage image);
    }

    public static final int FILTER_INTERNAL = 2;
    public static final int FILTER_EXTERNAL = 3;

    private final Context context;
    private final List<SelectedImage> images = new ArrayList<>();
    private OnImageSelectedListener listener;

    public ImageSelectAdapter(Context context) {
        this.context = context;
        // 1 is neither FILTER_INTERNAL nor FILTER_EXTERNAL, so both tables are read; any other
        // such value, 0 for instance, does the same.
        setFilter(1);
    }

    public void setOnImageSelectedListener(OnImageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 1 lists the images of both storages, 2 those on internal storage only, 3 those on external
     * storage only.
     */
    public void setFilter(int filter) {
        // Clearing first keeps a second call from adding the same images twice.
        images.clear();
        if (filter != FILTER_EXTERNAL) {
            query(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        }
        if (filter != FILTER_INTERNAL) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // One full refresh after both queries, since the list may have changed anywhere.
        notifyDataSetChanged();
    }

    private void query(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor from the resolver leaves that table out instead of failing the whole
        // filter.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, so every listed image has a file path to load.
                if (path != null) {
                    images.add(new SelectedImage(path));
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_image, parent, false);
        final ImageViewHolder holder = new ImageViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because a
                // recycled holder shows other rows; NO_POSITION covers a click during a pending
                // refresh.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onImageSelected(images.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        Glide.with(context).load(new File(images.get(position).getPath())).centerCrop().into(holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_select);
        }
    }
}
