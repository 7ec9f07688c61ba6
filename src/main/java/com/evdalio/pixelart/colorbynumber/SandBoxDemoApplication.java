package com.evdalio.pixelart.colorbynumber;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.GreenDaoUtils;
import com.evdalio.pixelart.colorbynumber.host.Service;
import com.evdalio.pixelart.colorbynumber.model.AppResponse;
import com.evdalio.pixelart.colorbynumber.model.UserFollowResponse;
import com.evdalio.pixelart.colorbynumber.util.AppPreferences;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import push.PushToken;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: opens the database and, before any screen, loads the follows and the
 * promoted apps and registers the device token. Also holds what every screen shares: the
 * current activity, the interstitial ad and the premium check.
 */
public class SandBoxDemoApplication extends Application {
    private static final String API_URL = "https://api.example/colorpixel/public/api/v1/";
    private static final String APP_DATA_URL = "https://appdata.example/";
    private static final String SERVER_KEY = "colorpixel";
    private static final String INTERSTITIAL_ID = "interstitial_main";

    private static SandBoxDemoApplication instance;
    private static Activity currentActivity;
    private static InterstitialAd interstitialAd;

    /**
     * Ids of the users this user follows, refilled by fetchFollows.
     */
    public static List<String> followedUsers = new ArrayList<>();
    /**
     * The promoted apps from "ads_json"; empty until they load, and the grids then show their
     * built-in app.
     */
    public static List<AppResponse.App> apps = new ArrayList<>();
    public static String appStoreUrl = "https://play.google.com/store/apps/details?id=pixelart.unicorn.colorbynumber.paintbynumber";

    public static SandBoxDemoApplication getInstance() {
        return instance;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GreenDaoUtils.initGreenDao(this);
        fetchFollows(AppPreferences.getInstance().getUserId());
        fetchApps();
        registerDeviceToken(PushToken.get(this));
    }

    private static Service service(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public static void fetchFollows(String userId) {
        service(API_URL).getUserFollow(userId).enqueue(new Callback<UserFollowResponse>() {
            @Override
            public void onResponse(Call<UserFollowResponse> call, Response<UserFollowResponse> response) {
                if (response.isSuccessful() && response.body().getData() != null) {
                    followedUsers = response.body().getData();
                }
            }

            @Override
            public void onFailure(Call<UserFollowResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void fetchApps() {
        service(APP_DATA_URL).getAppResponse().enqueue(new Callback<AppResponse>() {
            @Override
            public void onResponse(Call<AppResponse> call, Response<AppResponse> response) {
                if (response.isSuccessful() && response.body().getData() != null) {
                    apps = response.body().getData();
                }
            }

            @Override
            public void onFailure(Call<AppResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Sent on every start, so the server has the token under the current user id; the token
     * flag that lets a user change the avatar is set once the server has taken it.
     */
    private void registerDeviceToken(String token) {
        service(API_URL).saveDeviceToken(token, SERVER_KEY, AppPreferences.getInstance().getUserId())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            AppPreferences.getInstance().setToken(true);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    public static void sendLike(String userId, Integer imageId) {
        service(API_URL).likeImage(userId, imageId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public static boolean hasPremiumAccess() {
        AppPreferences preferences = AppPreferences.getInstance();
        return preferences.isSubscribed() || preferences.isUnlockAll();
    }

    /**
     * Shows the interstitial (an ad stand-in) unless ads were removed or access is premium, and
     * loads the next one.
     */
    public static void showInterstitialAd() {
        if (AppPreferences.getInstance().isRemoveAds() || hasPremiumAccess()) {
            return;
        }
        if (interstitialAd == null) {
            Context context = currentActivity != null ? currentActivity : instance;
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(INTERSTITIAL_ID);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The sign-in stand-in: nobody is signed in, so there is no email or session token.
     */
    public boolean isLoggedIn() {
        return false;
    }

    public String getEmail() {
        return null;
    }

    public String getSessionToken() {
        return null;
    }
}
