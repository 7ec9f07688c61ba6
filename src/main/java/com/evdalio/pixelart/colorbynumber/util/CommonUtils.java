/*
 * Static helpers for screen size, density conversion, bundled asset text, share intents,
 * MediaStore video values and a date string. Sizes and densities come from the application's
 * display metrics or the window's default display. Display width and height are measured once and
 * then served from static fields. Several methods catch failures locally instead of throwing them.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

public class CommonUtils {

    public static int getScreenWidth() {
        DisplayMetrics dm = SandBoxDemoApplication.getInstance().getResources()
                .getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = SandBoxDemoApplication.getInstance().getResources()
                .getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Adds 0.5 before the int cast so the result rounds to the nearest pixel: 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(float dp) {
        DisplayMetrics dm = SandBoxDemoApplication.getInstance().getResources()
                .getDisplayMetrics();
        return (int) (dp * dm.density + 0.5f);
    }

    /**
     * Uses the system resources' density and truncates instead of rounding. So 10 at density 2.75
     * gives 27, one less than dpToPx(10).
     */
    public static int scaleBySystemDensity(int value) {
        float scale_factor = Resources.getSystem().getDisplayMetrics().density;
        return (int) (value * scale_factor);
    }


    /**
     * Zero means not measured yet. Once set, a value is kept for the rest of the process, so later
     * changes in display size or orientation are not seen.
     */
    private static int cachedWidth = 0, cachedHeight = 0;

    public static int getDisplayHeight(Context ctx) {
        if (cachedHeight == 0) {
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            cachedHeight = size.y;
        }
        return cachedHeight;
    }

    /**
     * Unlike getDisplayHeight, any exception is swallowed and 360 is returned, for example when
     * ctx is null.
     */
    public static int getDisplayWidth(Context ctx) {
        int width = 360;
        try {
            if (cachedWidth == 0) {
                Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                cachedWidth = size.x;
            }
            width = cachedWidth;
        } catch (Exception e) {
        }
        return width;
    }

    /**
     * Joins the asset's lines with single spaces and trims the ends, so lines "a" and "b" followed
     * by a newline give "a b". Returns null if the asset cannot be opened or read.
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream is = null;
        InputStreamReader isr =null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open(fileName);
            isr=new InputStreamReader(is);
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + " ");
            }
            return sb.toString().trim();
        } catch (IOException e) {
            Log.d("cjy==", e.getMessage() + "");
            return null;
        } finally {
            // Closes from the outermost wrapper inward. An error closing the reader is swallowed
            // on its own so the inner streams still get closed.
            try {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
                if(isr!=null) {
                    isr.close();
                }
                if(is!=null){
                    is.close();
                }

            } catch (IOException e) {
                Log.d("cjy==", e.getMessage()+"");
            }
        }

    }

    /**
     * Any exception, including the case where no app handles the intent, is dropped silently. The
     * stream is attached only when the file exists, so a missing file still opens the chooser with
     * just the subject.
     */
    public static void shareVideo( Context context, String subject, String body, String path ) {
        try {
            Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
            shareIntent.setType( "video/*" );
            shareIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
            File f = new File( path );
            if ( f.exists() ) {
                Uri uri = Uri.fromFile( new File( path ) );
                shareIntent.putExtra( Intent.EXTRA_STREAM, uri );
            }
            // Allows starting the activity from a context that is not an Activity.
            shareIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( Intent.createChooser( shareIntent, context.getString( R.string.tell_friend_text )  ) );
        } catch ( Exception e ) {
        }
    }

    static public void notifyMediaScanner( Context contextIn, String path ) {
        // Has the media scanner add the file to MediaStore: apps may no longer insert rows with a
        // file path (_data) themselves.
        MediaScannerConnection.scanFile( contextIn, new String[]{ path }, new String[]{ "video/mp4" }, null );
    }

    /**
     * Builds column values for a MediaStore video row from the file's name, absolute path and
     * length. timeTaken fills the taken, modified and added dates.
     */
    public static ContentValues buildVideoValues( File file, long timeTaken ) {
        ContentValues values = new ContentValues();
        values.put( MediaStore.Video.Media.TITLE, file.getName() );
        values.put( MediaStore.Video.Media.DISPLAY_NAME, file.getName() );
        values.put( MediaStore.Video.Media.MIME_TYPE, "video/3gp" );
        values.put( MediaStore.Video.Media.DATE_TAKEN, timeTaken );
        values.put( MediaStore.Images.ImageColumns.DATE_MODIFIED, timeTaken );
        values.put( MediaStore.Images.ImageColumns.DATE_ADDED, timeTaken );
        values.put( MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath() );
        values.put( MediaStore.Images.ImageColumns.SIZE, file.length() );
        return values;
    }

    public static void shareContent(Context context, String subject, String body, String email, Uri attachment) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // Without a body the type is a file's; a body is shared as text.
        if (body == null || body.equals("")) {
            share.setType("application/octet-stream");
        } else {
            share.setType("text/plain");
        }
        // A recipient is set only for a non-empty address. The subject is always set, and a
        // non-null body is converted from HTML before being attached.
        if (email != null && !email.equals("")) {
            String[] receiver = new String[]{email};
            share.putExtra(Intent.EXTRA_EMAIL, receiver);
        }
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, body == null ? null : Html.fromHtml(body));
        if (attachment != null && !TextUtils.isEmpty(attachment.toString())) {
            share.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        context.startActivity(Intent.createChooser(share,
                "Please choose you client to send!"));

    }


    /**
     * Removes every character that is not a digit or a period, so "v1.2b" gives "1.2" and "a.b"
     * gives ".". A null string throws.
     */
    public static String extractDigits(String string) {
        Pattern p = Pattern.compile("[^0-9.0-9]");
        Matcher m = p.matcher(string);
        return m.replaceAll("").trim();
    }

    public static void addBundleString(String key, String data, String data2) {
        Bundle bundle = new Bundle();
        bundle.putString(data, data2);
    }

    public static void doNothing(String key, String data) {
    }


    /**
     * Formats with the default locale and time zone. The pattern ends in a space, so the result is
     * ten date characters followed by a space.
     */
    public static String getCurrentDate() {
        String DATE_FORMAT_NOW = "yyyy/MM/dd ";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

}
