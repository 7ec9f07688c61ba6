/*
 * Shows downloadable pictures in square grid cells and, on tap, either opens EditActivity on a
 * local copy or downloads the picture first. Each bind works out the cell's state from app-private
 * files. A finished copy (the name plus "finish") or a plain downloaded copy is loaded from disk
 * and marked in downloaded; otherwise the remote URL is loaded through
 * TranslucentPixelTransformation. Position 2 is replaced by a promoted app image whose tap opens a
 * store page. Badged cells cost one unlock from AppPreferences unless everything is unlocked, and
 * send the user to ShopingActivity when none are left.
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.model.ImageDownload;
import com.evdalio.pixelart.colorbynumber.pug.EditActivity;
import com.evdalio.pixelart.colorbynumber.pug.ShopingActivity;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.util.CommonUtils;
import com.evdalio.pixelart.colorbynumber.util.FileUtils;
import com.evdalio.pixelart.colorbynumber.util.HttpUtils;
import com.evdalio.pixelart.colorbynumber.filter.TranslucentPixelTransformation;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class OnlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<ImageDownload> items;
    private final int itemSize;
    /**
     * One flag per item, sized from the list at construction and written during bind. A tap reads
     * it to choose between opening the local file and downloading. The list must not grow after
     * construction, or binding a position past the original size throws
     * ArrayIndexOutOfBoundsException.
     */
    boolean[] downloaded;
    String tag;
    int categoryId;
    /**
     * Shared by showLoadingDialog and dismissDialog. It is set when showLoadingDialog creates a
     * dialog and cleared by dismissDialog.
     */
    ProgressDialog progressDialog;
    /**
     * Index into SandBoxDemoApplication.apps, picked once per adapter, or -1 if that list was
     * empty at construction. The promoted cell's image and its tap both use it, so the picture and
     * the store page match.
     */
    int randomIndex = -1;

    public OnlineAdapter(Context context, List<ImageDownload> items, String tag, int categoryId) {
        this.context = context;
        this.items = items;
        this.itemSize = CommonUtils.getDisplayWidth(context) / 2;
        this.downloaded = new boolean[items.size()];
        this.tag = tag;
        this.categoryId = categoryId;
        if (SandBoxDemoApplication.apps.size() > 0) {
            // nextInt(80) gives 0 to 79, so the value before the modulo is 2 to 81. For example,
            // with 5 apps a draw of 10 gives 12 % 5 = 2. The modulo keeps the index inside the
            // list.
            randomIndex = (new Random().nextInt(80) + 2) % SandBoxDemoApplication.apps.size();
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_offline, parent, false);
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new OnlineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    private void bindItem(RecyclerView.ViewHolder holder, final int position) {
        final OnlineViewHolder onlineViewHolder = (OnlineViewHolder) holder;
        // Local files are named after the last path segment of the remote URL, so
        // ".../pics/cat.png" gives "cat.png". downloadAndEdit names the file it writes by the same
        // rule.
        Uri uri = Uri.parse(items.get(position).getFilename());
        final String fileName = uri.getLastPathSegment();
        // Position 2 shows a promoted app instead of a picture
        if (position == 2) {
            // Default image, used when no promoted app was picked.
            String url = "http://cdn.example/logo_panda.png";
            if (randomIndex != -1) {
                url = SandBoxDemoApplication.apps.get(randomIndex).getLink_image();
            }
            // The promoted cell never shows the badge. Its progress bar is hidden again once the
            // Picasso load succeeds or fails.
            onlineViewHolder.vipBadge.setVisibility(View.GONE);
            onlineViewHolder.progressBar.setVisibility(View.VISIBLE);
            Picasso.with(context).load(url).resize(itemSize, itemSize).centerCrop().into(onlineViewHolder.imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    onlineViewHolder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    onlineViewHolder.progressBar.setVisibility(View.GONE);
                }
            });
        } else if (FileUtils.fileExists(context, fileName + "finish")) {
            // A finished copy takes priority over the plain download. Both count as downloaded, so
            // a tap opens the editor on fileName without "finish".
            Glide.with(context)
                    .load(context.getFilesDir().getAbsolutePath() + "/" + fileName + "finish")
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(onlineViewHolder.imageView);
            onlineViewHolder.vipBadge.setVisibility(View.GONE);
            downloaded[position] = true;
            onlineViewHolder.progressBar.setVisibility(View.GONE);
        } else if (FileUtils.fileExists(context, fileName)) {
            Glide.with(context)
                    .load(context.getFilesDir().getAbsolutePath() + "/" + fileName)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(onlineViewHolder.imageView);
            onlineViewHolder.vipBadge.setVisibility(View.GONE);
            downloaded[position] = true;
            onlineViewHolder.progressBar.setVisibility(View.GONE);
        } else {
            // Reset on every bind so an earlier true for this position does not send a tap to
            // EditActivity when no local file exists now.
            downloaded[position] = false;
            onlineViewHolder.progressBar.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(items.get(position).getFilename())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .bitmapTransform(new Transformation[]{new TranslucentPixelTransformation(context, "")})
                    .listener(new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            onlineViewHolder.progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide carry on with its default handling after
                            // the progress bar is hidden.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            onlineViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(onlineViewHolder.imageView);
            // Positions 3, 6, 9 and so on get the badge unless premium access is on. For example,
            // position 6 gives 6 % 3 == 0 and shows it, while position 4 does not. Only cells
            // without a local file reach this check, so downloaded pictures are never badged.
            if (position == 0 || position % 3 != 0 || SandBoxDemoApplication.hasPremiumAccess()) {
                onlineViewHolder.vipBadge.setVisibility(View.GONE);
            } else {
                onlineViewHolder.vipBadge.setVisibility(View.VISIBLE);
            }
        }

        onlineViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 2) {
                    String url = "https://play.google.com/store/apps/details?id=com.example.app";
                    if (randomIndex != -1) {
                        url = "https://play.google.com/store/apps/details?id=" + SandBoxDemoApplication.apps.get(randomIndex).getPackageName();
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(i);
                } else {
                    int numCoin = AppPreferences.getInstance().getNumUnlock();
                    // Whether a cell is locked is read from the badge visibility left by the last
                    // bind, not recomputed here.
                    if (onlineViewHolder.vipBadge.getVisibility() == View.VISIBLE) {
                        boolean unlockAllImage = AppPreferences.getInstance().isUnlockAll();
                        // Either a remaining unlock or the unlock-all flag allows the download.
                        // The counter is decremented right after the request is queued, before the
                        // download finishes.
                        if (numCoin > 0 || unlockAllImage) {
                            downloadAndEdit(items.get(position).getFilename());
                            AppPreferences.getInstance().setNumUnlock(numCoin - 1);
                        } else {
                            Intent nextScreen = new Intent(context, ShopingActivity.class);
                            context.startActivity(nextScreen);
                        }
                    } else {
                        // An unlocked cell opens its local copy directly if one exists; otherwise
                        // it fetches the picture first and opens it afterwards.
                        if (downloaded[position]) {
                            Intent nextScreen = new Intent(context, EditActivity.class);
                            nextScreen.putExtra("file_name", fileName);
                            nextScreen.putExtra("online", true);
                            nextScreen.putExtra("FILE", fileName);
                            nextScreen.putExtra("TAG", tag);
                            context.startActivity(nextScreen);
                        } else {
                            downloadAndEdit(items.get(position).getFilename());
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the loading dialog, then queues the request through HttpUtils. Failure, a non-2xx
     * status and success each dismiss that dialog.
     */
    private void downloadAndEdit(final String url) {
        showLoadingDialog();
        HttpUtils.enqueueGet(url, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                dismissDialog();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    dismissDialog();
                    // Copies in 1024-byte chunks until read returns -1; a copy cut short leaves no file.
                    byte[] buffer = new byte[1024];
                    int n;
                    // The output file is named after the URL's last path segment, the same name
                    // bindItem checks, so the next bind finds it and marks the cell downloaded.
                    // MODE_PRIVATE replaces any earlier file with that name.
                    try (ResponseBody body = response.body();
                         BufferedInputStream in = new BufferedInputStream(body.byteStream());
                         BufferedOutputStream out = new BufferedOutputStream(context.openFileOutput(Uri.parse(url).getLastPathSegment(), Context.MODE_PRIVATE))) {
                        while (-1 != (n = in.read(buffer))) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    } catch (IOException e) {
                        context.deleteFile(Uri.parse(url).getLastPathSegment());
                        // The exception is passed back to the OkHttp callback after cleanup, so
                        // EditActivity is not started.
                        throw e;
                    }
                    // Reached only after the whole body was written and try-with-resources closed
                    // both streams, so the editor opens a complete file.
                    Intent nextScreen = new Intent(context, EditActivity.class);
                    nextScreen.putExtra("file_name", Uri.parse(url).getLastPathSegment());
                    nextScreen.putExtra("online", true);
                    nextScreen.putExtra("FILE", Uri.parse(url).getLastPathSegment());
                    nextScreen.putExtra("TAG", tag);
                    context.startActivity(nextScreen);
                } else {
                    // A non-2xx status writes no file and opens nothing.
                    dismissDialog();
                }
            }
        });
    }

    /**
     * Finds the same views as the offline cell, since both adapters inflate item_offline.
     */
    static class OnlineViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        ImageView imageView;
        ImageView vipBadge;

        public OnlineViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_view_bitmap);
            vipBadge = (ImageView) view.findViewById(R.id.image_vip);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
        }
    }

    private void showLoadingDialog() {
        // Only one dialog is created. A call while the field is still set reuses that dialog and
        // only schedules another timeout.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.dialog_loading).toUpperCase(), true, false);
        }
        // new Handler() binds to the calling thread's Looper. After 3 seconds the dialog is
        // cancelled even if the download is still running.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                    }
                }
            }
        }, 3 * 1000);
    }

    private void dismissDialog() {
        // Clears the field after dismissing so the next showLoadingDialog builds a fresh dialog.
        // Exceptions thrown by dismiss are swallowed.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {

        }
    }
}
