/*
 * Lists installed apps that accept an ACTION_SEND of a given MIME type, and sends a video straight
 * to a chosen one without the system chooser. A matching activity is carried in a GalleryItem. Its
 * subtitle holds the package name and its file path holds the activity class name.
 * collectShareTargets and findShareTarget fill those two fields from package manager queries, and
 * shareVideoTo joins them into the component to launch.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.evdalio.pixelart.colorbynumber.gallery.GalleryItem;

import java.io.File;
import java.util.List;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

@SuppressLint("InflateParams")
public class ShareHelper {

    /**
     * Appends one item per matching activity to resourceList itself and returns that same list, so
     * the caller's list grows. The list must be non-null whenever any activity matches. Returns
     * null only if the query returns null.
     */
    public List<GalleryItem> collectShareTargets(Context cxtIn,
                                                   List<GalleryItem> resourceList, String typeIn) {
        List<GalleryItem> items = resourceList;
        PackageManager packageManager = cxtIn.getPackageManager();
        List<ResolveInfo> resInfoList = this.queryShareActivities(cxtIn, typeIn);
        if (resInfoList == null) {
            items = null;
        } else {

            for (ResolveInfo res : resInfoList) {

                GalleryItem item = new GalleryItem();
                item.setSubtitle(res.activityInfo.packageName);
                item.setFilePath(res.activityInfo.name);
                item.setTitle(res.loadLabel(packageManager).toString());
                item.setThumbnail(res.loadIcon(packageManager));
                items.add(item);
            }
        }
        return items;
    }

    public List<ResolveInfo> queryShareActivities(Context cxt, String typeIn) {
        Intent share = new Intent(Intent.ACTION_SEND, null);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.setType(typeIn);
        PackageManager packageManager = cxt.getPackageManager();
        return packageManager.queryIntentActivities(share, 0);
    }

    /**
     * Takes the first activity, in query order, whose package name contains packageName, so
     * "com.example" also matches "com.example.lite". Returns null for a null or empty name, for no
     * match, or when the match lacks a package or class name.
     */
    public GalleryItem findShareTarget(Context cxtIn, String packageName,
                                       String typeIn) {
        GalleryItem item = null;
        boolean result = false;
        if (packageName == null || packageName.equals("")) {
            return item;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.setType(typeIn);
        PackageManager packageManager = cxtIn.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(
                share, 0);
        ResolveInfo resInfo = null;
        ActivityInfo activityInfo = null;
        for (int i = 0; i < resInfoList.size(); i++) {
            resInfo = resInfoList.get(i);
            if (resInfo != null) {
                activityInfo = resInfo.activityInfo;
                if (activityInfo != null) {
                    if (activityInfo.packageName != null
                            && activityInfo.packageName.indexOf(packageName) > -1) {
                        result = true;
                        break;
                    }
                }
            }
        }

        // The loop breaks on the match, so resInfo and activityInfo still refer to the matching
        // entry here.
        if (result) {
            if (activityInfo != null && activityInfo.packageName != null
                    && activityInfo.name != null) {
                item = new GalleryItem();
                item.setThumbnail(resInfo.loadIcon(packageManager));
                item.setFilePath(resInfo.activityInfo.name);
                item.setTitle(resInfo.loadLabel(packageManager).toString());
                item.setSubtitle(activityInfo.packageName);
            }
        }
        return item;
    }

    /**
     * On API 24 and later, the file is exposed through FileProvider with the given authority,
     * which must match a provider the app declares; older versions pass a plain file URI. A null
     * item shows a toast instead of sending.
     */
    public void shareVideoTo(Context cxtIn, GalleryItem item, String path) {
        if (item != null) {
            Uri uri;
            File file = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(cxtIn, "pixelart.unicorn.colorbynumber.paintbynumber", file);

            } else {
                uri = Uri.fromFile(file);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Launches exactly the chosen activity, so the item's fields must hold a package and
            // class name as set by collectShareTargets or findShareTarget.
            sendIntent.setComponent(new ComponentName(item.getSubtitle(), item
                    .getFilePath()));
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("video/*");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // lets the target read the content URI
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cxtIn.startActivity(sendIntent);
        } else {
            Toast.makeText(cxtIn, cxtIn.getString(R.string.pt_share_noapp_installed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY. Callers can
     * check this before startActivity to avoid ActivityNotFoundException.
     */
    public static boolean canHandleIntent(Context context, Intent data) {
        List<ResolveInfo> matches =
                context.getPackageManager().queryIntentActivities(data, PackageManager.MATCH_DEFAULT_ONLY);
        if (matches.size() > 0) {
            return true;
        }
        return false;
    }

}
