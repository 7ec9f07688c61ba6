/*
 * Shows a user's profile: a header with avatar, name and counters, and a three-column staggered
 * grid that two tabs switch between the user's own images and the images the user liked. launch
 * passes the user id and name as extras. onCreate reads them, fetches the profile with Retrofit
 * and hands it to bindProfile. The liked list is fetched the first time its tab is selected and
 * cached in likedResponse. When the profile is the stored user's own and a token exists, tapping
 * the avatar runs a storage permission check, then a crop activity. onActivityResult then shrinks
 * and uploads the chosen image, and a successful upload updates the stored avatar. A
 * ProgressDialog created by showLoading and released by hideLoading or onDestroy covers the
 * upload.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evdalio.pixelart.colorbynumber.adapter.PhotoAdapter;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.images.util.ImageUtils;
import com.evdalio.pixelart.colorbynumber.model.UserRespone;
import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserProfileActivity extends BaseToolbarActivity{

    /**
     * Request code used both for the crop activity started from the avatar and for the storage
     * permission request made from the same tap.
     */
    private static final int pickImageRequestCode = 99;
    private int tabIndex;
    public static final String  revealStartLocationKey = "reveal_start_location";
    public static final String usernameKey = "username";
    public static final String userIdKey = "userid";
    private static final int animationDuration = 300;
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    String userId ;
    String username;
    ImageView cameraButton;
    CircleImageView profileImage;
    RecyclerView recyclerView;
    TabLayout tabLayout;
    View userDetailsView, userStatsView, rootView;
    ProgressBar loadingBar;
    /**
     * Profile of the shown user from the first request; null until that request succeeds, and the
     * grid tab reads it.
     */
    UserRespone profileResponse;
    /**
     * Liked images, fetched on the first selection of the second tab and reused on later
     * selections; it stays null after a failed request, so the next selection tries again.
     */
    UserRespone likedResponse;
    Preferences preferences;
    private String lastUserId;
    TextView usernameView,totalPicView,totalLikeView, likedTotalView,followTotalView;
    private PhotoAdapter imageAdapter;
    private ProgressDialog progressDialog;

    /**
     * Stores the reveal start location, the user id and the user name as extras; onCreate reads
     * the extras bundle without a null check, so the activity needs to be started with extras such
     * as these.
     */
    public static void launch(int[] startingLocation, Activity startingActivity,String userId,String username) {
        Intent intent = new Intent(startingActivity, UserProfileActivity.class);
        intent.putExtra(revealStartLocationKey, startingLocation);
        intent.putExtra(userIdKey,userId);
        intent.putExtra(usernameKey, username);
        startingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

         toolbar = (Toolbar)findViewById(R.id.toolbar);
         loadingBar = (ProgressBar)findViewById(R.id.progress_bar);
         cameraButton = (ImageView)findViewById(R.id.camera);
        recyclerView = (RecyclerView)findViewById(R.id.rvUserProfile);
        tabLayout = (TabLayout)findViewById(R.id.tlUserProfileTabs);
         profileImage = (CircleImageView)findViewById(R.id.ivUserProfilePhoto);
        followTotalView = (TextView)findViewById(R.id.followTotal);
        userDetailsView = findViewById(R.id.vUserDetails);
        userStatsView = findViewById(R.id.vUserStats);
        rootView = findViewById(R.id.vUserProfileRoot);
        usernameView = (TextView)findViewById(R.id.username);
        totalPicView = (TextView)findViewById(R.id.total_pic);
        totalLikeView = (TextView)findViewById(R.id.total_like);
        likedTotalView = (TextView)findViewById(R.id.likedTotal);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A missing extra falls back to the key name itself, so an absent id becomes the literal
        // "userid" and an absent name becomes "username".
        userId = getIntent().getExtras().getString(userIdKey, userIdKey);
        username = getIntent().getExtras().getString(usernameKey, usernameKey);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is offered only when the shown profile is the stored user's own and a
                // token exists. With both storage permissions granted, ImageUtils.prepare runs and
                // the crop activity starts for a result; otherwise the missing permissions are
                // requested and nothing else happens on this tap.
                if (userId.equals(AppPreferences.getInstance().getUserId())&&AppPreferences.getInstance().hasToken()) {
                    if (UserProfileActivity.this.hasStoragePermissions(UserProfileActivity.this)){
                        ImageUtils.prepare(UserProfileActivity.this);
                        UserProfileActivity.this.startActivityForResult(new Intent(UserProfileActivity.this, ImagesCropActivity.class),pickImageRequestCode);}
                    else {
                        requestStoragePermissions(UserProfileActivity.this, pickImageRequestCode);
                    }

                }
            }
        });
        // The user's own avatar is shown at once from the locally stored URI; bindProfile skips
        // the remote load for the own profile, so this local image is the one that stays.
        if(userId.equals(AppPreferences.getInstance().getUserId()) && AppPreferences.getInstance().getAvatar().length()>0)
        {
            Uri imageUri = Uri.parse(AppPreferences.getInstance().getAvatar());
            profileImage.setImageURI(imageUri);
        }
        // Same ownership-and-token test as the click handler, so the camera badge is visible
        // exactly when tapping the avatar does something.
        if(userId.equals(AppPreferences.getInstance().getUserId())&&AppPreferences.getInstance().hasToken())
            cameraButton.setVisibility(View.VISIBLE);
        else
            cameraButton.setVisibility(View.GONE);

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        Service service = retrofit.create(Service.class);
        // The progress bar is shown before the request and hidden in both callbacks, whether the
        // response succeeded or not.
        loadingBar.setVisibility(View.VISIBLE);
        Call<UserRespone> call = service.getUserImage(userId);
        call.enqueue(new Callback<UserRespone>() {
            @Override
            public void onResponse(Call<UserRespone> call, Response<UserRespone> response) {
                loadingBar.setVisibility(View.GONE);
                // On a non-success status nothing is bound, so profileResponse stays null and the
                // header and grid keep their initial content.
                if(response.isSuccessful()){
                    profileResponse = response.body();
                    bindProfile();

                }else {
                    int statusCode = response.code();
                }

            }

            @Override
            public void onFailure(Call<UserRespone> call, Throwable t) {
                t.printStackTrace();
                loadingBar.setVisibility(View.GONE);
            }
        });


        // Tabs are added right after the request is queued; the callback runs later on the main
        // thread, so profileResponse is still null while the tabs are being created.
        setupTabs();

    }
@Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        final Uri imageUri;
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case pickImageRequestCode:
                // The crop activity returns the image as the intent's data URI; its path is used
                // as a local file path below, so this flow expects a file URI.
                imageUri = result.getData();
                try {
                    // An exception while showing the dialog is swallowed, and the upload goes
                    // ahead without it.
                    showLoading();
                }
                catch (Exception e)
                {}
                // This client logs whole request and response bodies, including the image part. No
                // converter factory is added, because the upload sends RequestBody parts and reads
                // a raw ResponseBody, both of which Retrofit's built-in converters handle.
                okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
                logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .addInterceptor(logging).build();

                Service service = new Retrofit.Builder()
                .baseUrl("https://api.example/v1/")
                .client(httpClient)
                .build().create(Service.class);
                File file = new File(imageUri.getPath());
                // The image file is shrunk in place; null means decoding or writing failed, and
                // the flow ends after closing the dialog.
                File compressedFile = compressImageFile(file);
                if (compressedFile == null) {
                    hideLoading();
                    break;
                }
                // updateProfile receives two multipart parts: the compressed image under the form
                // name "image" with the file's name, and the stored user id as plain text.
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), compressedFile);
                RequestBody idUser = RequestBody.create(MediaType.parse("text/plain"),AppPreferences.getInstance().getUserId());

                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("image", file.getName(), requestFile);

                service.updateProfile(body,idUser).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only a success status stores the URI as the avatar and shows it; a
                        // failed status or a network error keeps the old avatar and just closes
                        // the dialog.
                        if (response.isSuccessful()) {
                            AppPreferences.getInstance().setAvatar(imageUri.toString());
                            profileImage.setImageURI(imageUri);
                        }
                        hideLoading();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        hideLoading();
                    }
                });
                break;
                default:
                    break;
        }
    }
    /**
     * Downsamples an image by a power-of-two factor, then overwrites the same file with a JPEG at
     * quality 100 and returns that file. Any exception returns null, and if it happens after the
     * output stream opens, the file may be left partly written.
     */
    public File compressImageFile(File file) {
        File f = file;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header to fill outWidth and outHeight, without allocating
        // pixel memory.
        bounds.inJustDecodeBounds = true;
        bounds.inSampleSize = 6;
        try {
            FileInputStream inputStream = new FileInputStream(f);
            BitmapFactory.decodeStream(inputStream, null, bounds);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE=75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubles the scale while both halved dimensions stay at least 75. For 1200x800,
            // scales 2 (600x400), 4 (300x200) and 8 (150x100) pass, then 75x50 fails on height, so
            // the scale is 8 and the result is about 150x100. An image with either side below 150
            // keeps a scale of 1.
            while(bounds.outWidth / scale / 2 >= REQUIRED_SIZE &&
                    bounds.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            inputStream = new FileInputStream(f);

            // decodeStream returns null for data it can't decode; the compress call below then
            // throws, and the method returns null.
            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // overwrite the original image file
            f.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(f);

            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        }
        catch (Exception e)
        {
            f = null;
        }
        return f;
    }
    /**
     * Creates the dialog only when none exists, so repeated calls keep a single indeterminate,
     * non-cancelable dialog showing the upper-cased loading text.
     */
    private void showLoading() {
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.dialog_loading).toUpperCase(), true, false);
        }
    }

    /**
     * Dismisses the dialog and forgets it, so the next showLoading builds a new one; with no
     * dialog it does nothing.
     */
    private void hideLoading() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }
    /**
     * Adds the grid tab and the list tab, then listens for changes. TabLayout selects the first
     * tab added before this listener exists, so the first grid comes from bindProfile and the
     * listener runs only when the user switches tabs. Reselecting a tab does nothing.
     */
    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_grid_on_white));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_list_white));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                               @Override
                                               public void onTabSelected(TabLayout.Tab tab) {
                                                   // Tab 0 rebuilds the grid from the profile data; if
                                                   // the profile hasn't arrived yet, the exception is
                                                   // swallowed and the list keeps what it showed.
                                                   if (tab.getPosition() == 0){
                                                       try{
                                                           PhotoAdapter imageAdapter = new PhotoAdapter(UserProfileActivity.this,profileResponse.getData());
                                                           recyclerView.setAdapter(imageAdapter);
                                                           StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                                                           recyclerView.setLayoutManager(staggeredGridLayoutManager);}
                                                       catch (Exception e){}
                                                   }
                                                   else {
                                                       // Tab 1 fetches liked images only while none are
                                                       // cached, and fills the grid from the callback once
                                                       // the request succeeds; a non-success status or
                                                       // failure leaves the grid as it was.
                                                       if (likedResponse == null){

                                                           final Retrofit retrofit = new Retrofit.Builder()
                                                                   .baseUrl("https://api.example/v1/")
                                                                   .addConverterFactory(GsonConverterFactory.create())
                                                                   .build();

                                                           Service service = retrofit.create(Service.class);
                                                           Call<UserRespone> call = service.getImageUserLike(userId);
                                                           call.enqueue(new Callback<UserRespone>() {
                                                               @Override
                                                               public void onResponse(Call<UserRespone> call, Response<UserRespone> response) {
                                                                   if(response.isSuccessful()){
                                                                       likedResponse = response.body();
                                                                       PhotoAdapter imageAdapter = new PhotoAdapter(UserProfileActivity.this,likedResponse.getData());
                                                                       recyclerView.setAdapter(imageAdapter);
                                                                       StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                                                                       recyclerView.setLayoutManager(staggeredGridLayoutManager);
                                                                   }else {
                                                                       int statusCode = response.code();
                                                                   }

                                                               }

                                                               @Override
                                                               public void onFailure(Call<UserRespone> call, Throwable t) {
                                                                   t.printStackTrace();
                                                               }
                                                           });

                                                       }
                                                       else {
                                                           PhotoAdapter imageAdapter = new PhotoAdapter(UserProfileActivity.this,likedResponse.getData());
                                                           recyclerView.setAdapter(imageAdapter);
                                                           StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                                                           recyclerView.setLayoutManager(staggeredGridLayoutManager);
                                                       }

                                                   }
                                               }

                                               @Override
                                               public void onTabUnselected(TabLayout.Tab tab) {

                                               }

                                               @Override
                                               public void onTabReselected(TabLayout.Tab tab) {

                                               }
                                           });
    }
    private void bindProfile() {

        // The adapter is kept in a field so that the scroll listener below can reach it.
        imageAdapter = new PhotoAdapter(this,profileResponse.getData());
        recyclerView.setAdapter(imageAdapter);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        // Every scroll state change, including the return to idle, calls setAnimationPaused(true)
        // on the adapter; nothing here ever passes false.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                imageAdapter.setAnimationPaused(true);
            }
        });
        usernameView.setText(username);
        totalPicView.setText(profileResponse.getTotalImage());

        // Null follow and like totals show "0"; the image total and liked-image total are set
        // without such a fallback.
        if(profileResponse.getTotal_followed() != null)
            followTotalView.setText(profileResponse.getTotal_followed());
        else
            followTotalView.setText("0");

        if (profileResponse.getTotalLike()!=null)
            totalLikeView.setText(profileResponse.getTotalLike());
        else
            totalLikeView.setText("0");

        likedTotalView.setText(profileResponse.getTotalLikeImage());
        String imageUri = profileResponse.getLink_profile();
        // Only another user's profile with a non-null link loads a remote avatar, which Picasso
        // centre-crops to 100x100. The own profile keeps the local avatar set in onCreate, and
        // Picasso's callbacks do nothing on success or error.
        if(userId.equals(AppPreferences.getInstance().getUserId()))
        {

        }
        else if(imageUri == null)
        {

        }
        else {
            Picasso.with(UserProfileActivity.this).load(imageUri)
                    .centerCrop()
                    .resize(100, 100)
                    .into(profileImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

    }


    /**
     * Slides the tab bar down from one tab-bar height above its place, over 300 ms after a 300 ms
     * delay; the view animator starts by itself on the next frame even without start().
     */
    private void animateTabs() {

        tabLayout.setTranslationY(-tabLayout.getHeight());
        tabLayout.animate()
                .translationY(0)
                .setDuration(animationDuration)
                .setStartDelay(animationDuration)
                .setInterpolator(decelerateInterpolator);
    }

    /**
     * Staggers the header entry: each view starts shifted up by its own height and the stats start
     * transparent. The root slides in at once, the avatar after 100 ms and the details after 200
     * ms, each over 300 ms, and the stats fade in over 200 ms starting at 400 ms. Before layout
     * the heights are 0, so the slides then cover no distance.
     */
    private void animateHeader() {
        rootView.setTranslationY(-rootView.getHeight());
        profileImage.setTranslationY(-profileImage.getHeight());
        userDetailsView.setTranslationY(-userDetailsView.getHeight());
        userStatsView.setAlpha(0);

        rootView.animate()
                .translationY(0)
                .setDuration(animationDuration)
                .setInterpolator(decelerateInterpolator);

        profileImage.animate()
                .translationY(0)
                .setDuration(animationDuration)
                .setStartDelay(100)
                .setInterpolator(decelerateInterpolator);

        userDetailsView.animate()
                .translationY(0)
                .setDuration(animationDuration)
                .setStartDelay(200)
                .setInterpolator(decelerateInterpolator);

        userStatsView.animate()
                .alpha(1)
                .setDuration(200)
                .setStartDelay(400)
                .setInterpolator(decelerateInterpolator)
                .start();
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Requests only the read and write storage permissions that are not yet granted, under the
     * given request code; when both are already held, no request is made.
     */
    public static void requestStoragePermissions(Activity activity, int requestCode) {
        final List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionsList.size() > 0) {
            String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * True only when both the read and the write storage permissions are granted; if either one is
     * missing the result is false.
     */
    public boolean hasStoragePermissions(Context context) {
        final List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return !(permissionsList.size() > 0);
    }

    /**
     * Cancels an upload dialog that is still showing, so it is not left attached to the destroyed
     * activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.cancel();
        }
    }
}
