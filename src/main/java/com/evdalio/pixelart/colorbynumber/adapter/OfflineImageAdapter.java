/*
 * Shows downloadable pictures as square half-width tiles, where each tile is backed by a file in
 * the app's internal storage named after the last segment of its URL. Position 2 is a promotion
 * slot: it shows the image of an entry from SandBoxDemoApplication.apps, or a fallback, and opens
 * a Play Store page. Every other tile shows the local "finish" copy, the local copy or a pixelated
 * remote preview, and records in downloaded[] whether a local file exists. A tap on a downloaded
 * tile opens EditActivity. A tap on any other tile calls downloadAndOpen, which saves the file
 * under the same name and then opens EditActivity. Tiles showing the VIP badge first spend an
 * unlock, or open ShopingActivity when none are left.
 */
package com.evdalio.pixelart.colorbynumber.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.bumptech.glide.request.target.Target;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.filter.TranslucentPixelTransformation;
import com.evdalio.pixelart.colorbynumber.model.ImageDownload;
import com.evdalio.pixelart.colorbynumber.pug.EditActivity;
import com.evdalio.pixelart.colorbynumber.pug.ShopingActivity;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.FileUtils;
import com.evdalio.pixelart.colorbynumber.util.HttpUtils;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class OfflineImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<ImageDownload> images;
    private final int itemSize;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Holds one flag per position and is sized once to the list length, so the list must not grow
     * while this adapter is in use. bindItem writes the flags and the click handler reads them.
     */
    boolean[] downloaded;
    /**
     * Stays -1 when the app list was empty at construction, and the promotion tile then uses the
     * fallback image and store link.
     */
    int randomIndex = -1;
    String tag;

    public OfflineImageAdapter(Context context, List<ImageDownload> images, String tag) {
        this.context = context;
        this.images = images;
        this.itemSize = CommonUtils.getDisplayWidth(context) / 2;
        downloaded = new boolean[images.size()];
        this.tag = tag;
        if (SandBoxDemoApplication.apps.size() > 0)
            randomIndex = (new Random().nextInt(80)+2) % SandBoxDemoApplication.apps.size();

    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_offline, parent, false);
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view
                .getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new OfflineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void bindItem(RecyclerView.ViewHolder holder, final int position) {
        final OfflineViewHolder viewHolder = (OfflineViewHolder) holder;


        // For a URL ending "/img/cat.png" this gives "cat.png". That name is also the local file
        // name and the stem of "cat.pngfinish".
        final String fileName = Uri.parse(images.get(position).getFilename()).getLastPathSegment();

        // Position 2 always becomes the promotion tile, whatever the list entry at that position
        // holds.
        if(position == 2){
            String url = randomIndex != -1 ? SandBoxDemoApplication.apps.get(randomIndex).getLink_image() : "http://cdn.example/logo.png";
            viewHolder.vipBadge.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            Picasso.with(context).load(url).resize(itemSize, itemSize)
                    .centerCrop().into(viewHolder.image, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            });
        }else {
            // The "finish" file is checked first, so when both files exist that copy is the one
            // shown.
            if (FileUtils.fileExists(context, fileName + "finish"))
            {

                // getFilesDir is the directory that openFileOutput in downloadAndOpen writes to,
                // so both use the same path for a given name.
                com.bumptech.glide.Glide.with(context).load(context.getFilesDir().getAbsolutePath() + "/" + fileName + "finish")
                        .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .into(viewHolder.image);
                viewHolder.vipBadge.setVisibility(View.GONE);
                downloaded[position] = true;
                viewHolder.progressBar.setVisibility(View.GONE);

            } else if (FileUtils.fileExists(context, fileName)) {
                com.bumptech.glide.Glide.with(context).load(context.getFilesDir().getAbsolutePath() + "/" + fileName)
                            .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .into(viewHolder.image);
                viewHolder.vipBadge.setVisibility(View.GONE);
                downloaded[position] = true;
                viewHolder.progressBar.setVisibility(View.GONE);
            } else {
                // The flag is re-evaluated on every bind, so the click handler sees the file state
                // as of the latest bind.
                downloaded[position] = false;
                viewHolder.progressBar.setVisibility(View.VISIBLE);

                com.bumptech.glide.Glide.with(context).load(images.get(position).getFilename())
                        .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .transform(new TranslucentPixelTransformation(context, "")).
                        listener(new com.bumptech.glide.request.RequestListener() {
                            @Override
                            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                viewHolder.progressBar.setVisibility(View.GONE);
                                // Returning false lets Glide carry on with its own handling of the
                                // failure or the result; the listener only hides the spinner.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                viewHolder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(viewHolder.image);
                // Only tiles without a local file can get the badge, and only at positions 3, 6, 9
                // and so on. For example, position 6 without premium access shows the badge, while
                // position 4 never does.
                if (position != 0 && (position % 3 == 0) && !SandBoxDemoApplication.hasPremiumAccess()) {
                    viewHolder.vipBadge.setVisibility(View.VISIBLE);
                } else viewHolder.vipBadge.setVisibility(View.GONE);
            }
        }

        // The listener is replaced on each bind and captures that bind's position and fileName.
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position == 2) {
                    String url = randomIndex != -1 ? "https://play.google.com/store/apps/details?id="+SandBoxDemoApplication.apps.get(randomIndex).getPackageName():"https://play.google.com/store/apps/details?id=com.example.app";
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    context.startActivity(i);
                } else {
                    int value = AppPreferences.getInstance().getNumUnlock();
                    boolean unlockAll = AppPreferences.getInstance().isUnlockAll();
                    // The decision uses the badge visibility set during bind instead of
                    // recomputing the VIP rule.
                    if (viewHolder.vipBadge.getVisibility() == View.VISIBLE) {

                        // Either a positive unlock count or unlockAll allows the download. The
                        // stored count drops by one in both cases, right after the request is
                        // queued.
                        if (value > 0 || unlockAll) {
                            downloadAndOpen(images.get(position).getFilename());
                            AppPreferences.getInstance().setNumUnlock(--value);
                        } else {
                            Intent intent = new Intent(context, ShopingActivity.class);
                            context.startActivity(intent);
                        }

                    } else if (downloaded[position]) {
                        Intent intent = new Intent(context, EditActivity.class);
                        intent.putExtra("file_name", fileName);
                        intent.putExtra("online",true);
                        intent.putExtra("FILE", fileName);
                        intent.putExtra("TAG", tag);

                        context.startActivity(intent);
                    } else downloadAndOpen(images.get(position).getFilename());
                }
            }
        });
    }


    /**
     * Shows the progress dialog, fetches the URL and, only when the copy succeeds, starts
     * EditActivity with the same extras as the click path for downloaded tiles.
     */
    private void downloadAndOpen(final String url) {
        showProgress();
        HttpUtils.enqueueGet(url, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                dismissProgress();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // A non-success response only closes the dialog; no file is written and no screen
                // is opened.
                if (response.isSuccessful()) {
                    // The dialog is closed before streaming starts, so no dialog is showing while
                    // the file is copied.
                    dismissProgress();

                    // Download image file to local storage
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // MODE_PRIVATE replaces any existing file of the same name. bindItem looks for
                    // that name on later binds, so a download cut short leaves no file.
                    try (ResponseBody body = response.body();
                         BufferedInputStream is = new BufferedInputStream(body.byteStream());
                         BufferedOutputStream os = new BufferedOutputStream(context.openFileOutput(Uri.parse(url).getLastPathSegment(), Context.MODE_PRIVATE))) {
                        // Copies in 1024-byte chunks and flushes after each chunk until read
                        // returns -1 at the end of the body.
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                            os.flush();
                        }
                    } catch (IOException e) {
                        // The partial file is removed and the exception is rethrown, so the
                        // statements that start EditActivity are not reached.
                        context.deleteFile(Uri.parse(url).getLastPathSegment());
                        throw e;
                    }

                    // Navigate to image view
                    Intent intent = new Intent(context, EditActivity.class);
                    // The name matches fileName in bindItem, so the next bind finds the file and
                    // marks the tile as downloaded.
                    intent.putExtra("file_name", Uri.parse(url).getLastPathSegment());
                    intent.putExtra("online",true);
                    intent.putExtra("FILE", Uri.parse(url).getLastPathSegment());
                    intent.putExtra("TAG", tag);
                    context.startActivity(intent);
                } else {
                    dismissProgress();
                }
            }
        });
    }


    /**
     * A dialog is created unless one is up, indeterminate and not cancelable by the user. A
     * delayed runnable cancels it after 3000 ms whether or not the download has finished.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.dialog_loading).toUpperCase(), true, false);
        }
        // The dialog is captured in a local variable so the delayed runnable acts on the dialog
        // from this call even if the field is later cleared or replaced.
        final ProgressDialog shown = progressDialog;
        Runnable progressRunnable = new Runnable() {

            @Override
            public void run() {
                // Only this call's dialog is cancelled; the field is cleared if it still holds it,
                // so the next download shows a dialog again.
                if (progressDialog == shown) {
                    progressDialog = null;
                }
                try {
                    shown.cancel();
                } catch (Exception e) {
                }
            }
        };
        // new Handler() posts to the calling thread's looper, so showProgress must run on a thread
        // that has one.
        new Handler().postDelayed(progressRunnable, 3000);
    }

    /**
     * Does nothing once the field is null, for example after the timeout runnable has cleared it.
     * Exceptions from dismiss are ignored.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    static class OfflineViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView vipBadge;
        ProgressBar progressBar;

        public OfflineViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.image_view_bitmap);
            this.vipBadge = itemView.findViewById(R.id.image_vip);
            progressBar = itemView.findViewById(R.id.progress);
        }

    }
}
