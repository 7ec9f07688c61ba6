/*
 * Hosts the main screen: a toolbar and drawer, plus a bottom navigation bar that swaps three
 * fragments into one frame. onCreate fills in an empty stored user id and user name, shows the
 * library fragment, starts an asynchronous fetch of remote app data and may show a rating dialog.
 * The fetch callback can open AppRemoveActivity or set lightPopupPending. The next onResume
 * consumes that flag to show a full-screen popup linking to SandBoxDemoApplication.appStoreUrl. So
 * the popup appears only when the activity is resumed again after a successful fetch has armed it.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;
import com.evdalio.pixelart.colorbynumber.fragment.CategoryFragment;
import com.evdalio.pixelart.colorbynumber.fragment.LibraryFragment;
import com.evdalio.pixelart.colorbynumber.fragment.MyWorkFragment;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.evdalio.pixelart.colorbynumber.model.Data;
import com.evdalio.pixelart.colorbynumber.model.DataResponse;

import java.util.List;
import java.util.Random;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UnicornActivity extends BaseDrawerActivity {
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Set by the fetch callback and cleared by onResume just before it shows the popup, so each
     * time it is set yields at most one popup.
     */
    boolean lightPopupPending = false;
    View drawerView;
    /**
     * Entries from the last successful fetch; stays null until one arrives, and a failed fetch
     * leaves the previous list in place.
     */
    List<Data> dataList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SandBoxDemoApplication.setCurrentActivity(this);
        setContentView(R.layout.layout_unicorn_activity);
        drawerView = findViewById(R.id.activity_theme_drawer);
        String userId = AppPreferences.getInstance().getUserId();
        String userName = AppPreferences.getInstance().getUserName();
        if(userId == "")
        {
            // The new id is the random number's decimal digits followed directly by the current
            // time in milliseconds, e.g. 42 and 5000 give "425000"; it is stored so later launches
            // reuse it.
            int num = new Random().nextInt(686869);
            long millis = System.currentTimeMillis();
            AppPreferences.getInstance().setUserId(""+num+millis);
        }
        if(userName == "")
            AppPreferences.getInstance().setUserName("Coloring Book");

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_theme_drawer);
        setupToolbar();

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each of the three menu ids maps to a freshly created fragment, so switching tabs
                // builds a new fragment instead of restoring the previous one.
                android.support.v4.app.Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.action_color:
                        selectedFragment = CategoryFragment.newInstance();
                        break;
                    case R.id.action_poly:
                        selectedFragment = LibraryFragment.newInstance();

                        break;
                    case R.id.action_my_work:
                        selectedFragment = MyWorkFragment.newInstance();
                        break;
                }
                android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_layout, selectedFragment);
                transaction.commit();
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });
        // The library fragment fills the frame on start-up, before any bottom item has been
        // tapped.
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_layout, LibraryFragment.newInstance());
        transaction.commit();
        fetchAppData();
        // The first launch never shows the rating dialog, because the first-open flag is only
        // cleared after this check. Once the user taps RATE, isRateUsShown stays true and the
        // dialog stops appearing, while Cancel lets it appear again on the next onCreate. Any
        // exception thrown while building or showing it is swallowed.
        if(!AppPreferences.getInstance().isUserFirstOpen() && !AppPreferences.getInstance().isRateUsShown())
        {
            try{
                showRateDialog();}
            catch (Exception e){}
        }
        AppPreferences.getInstance().setUserFirstOpen(false);
    }
    /**
     * Builds a Retrofit client with Gson conversion and requests the app data list asynchronously;
     * on Android, Retrofit delivers the callbacks on the main thread, so they can start activities
     * and set fields directly.
     */
    public void fetchAppData() {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://appdata.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Service service = retrofit.create(Service.class);
        Call<DataResponse> call = service.getDataApp();
        call.enqueue(new Callback<DataResponse>() {
            @Override
            public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                if(response.isSuccessful()){
                    dataList = response.body().getData();
                    // Every entry whose package name equals this app's and whose active flag is
                    // anything other than "yes" starts AppRemoveActivity with that entry's change
                    // value; the loop does not stop at a match, so each such entry starts its own
                    // activity.
                    for(int i=0;i<dataList.size();i++){
                        if(dataList.get(i).getPackageName().equals(UnicornActivity.this.getPackageName())){
                            if(! dataList.get(i).getActive().equals("yes")){
                                Intent intent = new Intent(UnicornActivity.this,AppRemoveActivity.class);
                                intent.putExtra("change",dataList.get(i).getChange());
                                startActivity(intent);
                            }
                        }
                    }

                    // Each successful fetch uses up one unit of the stored new-app count: with a
                    // count of 2 the popup is armed on this fetch and the next, then never again
                    // while the count stays 0.
                    int appCount = AppPreferences.getInstance().getNewAppCount();
                    if(appCount > 0){
                        lightPopupPending = true;
                        AppPreferences.getInstance().setNewAppCount(appCount-1);
                    }
                }
            }

            @Override
            public void onFailure(Call<DataResponse> call, Throwable t) {
                // A failed request is only logged; no popup is armed and no activity is started.
                t.printStackTrace();
            }
        });

    }
    public void showLightPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_light_watch_pad, null);
        // The popup covers the whole window; clipping is disabled so it may extend past the screen
        // bounds, and the anim_popupWindow style animates it in and out.
        final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setClippingEnabled(false);
        popupWindow.setAnimationStyle(R.style.anim_popupWindow);

        ImageView imgLight = (ImageView) view.findViewById(R.id.id_img_light);
        RelativeLayout rlScreen = (RelativeLayout) view.findViewById(R.id.id_watch_light_layout);
        ImageView imgCloseDialog = (ImageView) view.findViewById(R.id.id_watch_pop_dismiss);

        TextView watchButton = (TextView) view.findViewById(R.id.id_watch_bt);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.id_watch_loading_pb);


        // Tapping anywhere on the background layout opens the store URL in a viewer and closes the
        // popup, while the close icon only dismisses it.
        rlScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SandBoxDemoApplication.appStoreUrl));
                startActivity(browserIntent);
                popupWindow.dismiss();
            }
        });
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
            }
        });
        imgLight.setImageResource(R.drawable.light_anim_dialog);
        // The drawable set just above is cast to AnimationDrawable, so light_anim_dialog has to be
        // an animation list for this cast to succeed.
        AnimationDrawable animationDrawable = (AnimationDrawable) imgLight.getDrawable();
        animationDrawable.start();
        // The drawer root is used only as the anchor for the window token; Gravity.CENTER with
        // zero offsets centres the popup.
        popupWindow.showAtLocation(drawerView, Gravity.CENTER, 0, 0);
    }
    /**
     * Non-cancelable, so back presses and outside taps don't close it; only the two buttons do,
     * and only RATE records that the dialog has been answered.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RATE APP");
        builder.setMessage(R.string.dialog_please_rate);
        builder.setCancelable(false);
        builder.setPositiveButton("RATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppPreferences.getInstance().setRateUsShown(true);
                // The store page address is built from this app's package name at run time.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before showing, so a later resume, such as returning from the opened
        // link, does not show the popup again.
        if (this.lightPopupPending) {
            this.lightPopupPending = false;
            showLightPopup();
        }
    }

    /**
     * Wires the navigation icon to open the drawer from the left edge, then passes the drawer and
     * its navigation view to the base class's setupNavigationHeader.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.theme_tool_bar);
        toolbar.setNavigationIcon(R.drawable.new_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        this.drawerLayout = (DrawerLayout) findViewById(R.id.activity_theme_drawer);
        this.navigationView = (NavigationView) findViewById(R.id.theme_menu_nav);
        setupNavigationHeader(this.drawerLayout, this.navigationView);
    }

}
