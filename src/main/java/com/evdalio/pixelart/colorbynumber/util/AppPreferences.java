/*
 * Persists the app's settings, flags and counters in one private SharedPreferences file. The file
 * is reached through a single instance that is created on first use. Each getter/setter pair maps
 * one key to one typed value. Each getter supplies its own default for a key that has never been
 * written, so those defaults decide what a fresh install sees. Writes go through apply, which
 * updates the in-memory values at once and saves to disk in the background; only putLongValue uses
 * commit and writes synchronously. Two lists of names are packed into single space-separated
 * strings.
 */
package com.evdalio.pixelart.colorbynumber.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdalio.pixelart.colorbynumber.SandBoxDemoApplication;

public class AppPreferences {

    /**
     * The key strings are what is stored in the file. Renaming one makes values already saved
     * under the old name unreachable, so existing installs fall back to the getter's default.
     */
    private static final String KEY_AVATAR = "avatar";
    private String KEY_IS_SHOW_OWNER = "is_show_owner";
    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_SUBSCRIBED = "subok";
    private String KEY_NUM_UNLOCK = "num_unlock";

    /**
     * Set by the first getInstance call and kept for the life of the process. The constructor
     * calls SandBoxDemoApplication.getInstance(), so the application instance must exist before
     * this class is first used.
     */
    private static AppPreferences instance = null;

    private String KEY_USER_SUBSCRIPTION = "user_subscription";
    private String KEY_USER_FIRST_OPEN = "user_first_open";
    private String KEY_USER_AGAIN_OPEN = "user_again_open";
    private String KEY_USER_RATE_US = "user_rate_us";
    private String KEY_USER_FIRST_COLORING = "user_first_coloring";
    private String KEY_SHOULD_READ_SERVER = "should_read_server";
    private String KEY_BACK_UP_APP_ID = "back_up_app_id";
    private String KEY_IS_FIRST_OPEN = "is_first_open";
    private String KEY_USAGE = "user_usage";
    private String KEY_SUBSCRIPTION_TYPE = "user_subscription_type";
    private String KEY_PER_REWARD_COUNT = "per_reward_count";
    private String KEY_CUR_DAY = "cur_day";
    private String KEY_REWARDED_COUNT = "reward_ed_count";
    private String KEY_IS_FIRST_ACCESS = "is_first_access";
    private String KEY_GIF_FINISHED_NAMES = "gif_finish_file_name";
    private String KEY_GIF_FILE_NAMES = "gif_file_name";
    private static final String PREFERENCES_USERNAME = "PREFERENCES_USERDNAME";
    private static final String PREFERENCES_USERID = "PREFERENCES_USERID";

    private static final String KEY_IMPORT_COUNT = "NUM_IMPORT";


    /**
     * Stored under its own key, separate from the flags behind isSubscriptionEnabled and
     * hasSubscriptionType. Setting one of these three never changes the other two.
     */
    public void setSubscribed(boolean subscribed) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SUBSCRIBED, subscribed);
        editor.apply();
    }

    public boolean isSubscribed() {
        return preferences.getBoolean(KEY_SUBSCRIBED, false);
    }

    /**
     * setToken and hasToken share one boolean key that defaults to false. Only whether a token is
     * present is recorded, not any token value.
     */
    public void setToken(boolean have) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_TOKEN, have);
        editor.apply();
    }

    public boolean isPrivacyAccepted() {
        return preferences.getBoolean(KEY_PRIVACY, false);
    }

    public void setPrivacyAccepted(boolean accepted) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PRIVACY, accepted);
        editor.apply();
    }

    public boolean hasToken() {
        return preferences.getBoolean(KEY_TOKEN, false);
    }

    /**
     * Defaults to true, so the small purchase shows until something stores false.
     */
    public boolean isShowSmallPurchase() {
        return preferences.getBoolean(KEY_SHOW_SMALL_PURCHASE, true);
    }

    public void setShowSmallPurchase(boolean val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOW_SMALL_PURCHASE, val);
        editor.apply();
    }

    /**
     * Reads the key that setSubscriptionType writes. That setter only ever stores true, and
     * nothing in this class sets the key back to false.
     */
    public boolean hasSubscriptionType() {
        return preferences.getBoolean(KEY_SUBSCRIPTION_TYPE, false);
    }

    public void setSubscriptionType() {
        preferences.edit().putBoolean(KEY_SUBSCRIPTION_TYPE, true).apply();
    }

    public void incrementUsage() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_USAGE, getUsage() + 1);
        editor.apply();
    }

    public int getUsage() {
        return preferences.getInt(KEY_USAGE, 0);
    }

    /**
     * Reads true until markFirstOpenDone has run.
     */
    public boolean isFirstOpen() {
        return preferences.getBoolean(KEY_IS_FIRST_OPEN, true);
    }

    public void markFirstOpenDone(boolean isFirst) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_FIRST_OPEN, false);
        editor.apply();
    }

    public String getBackUpAppId() {
        return preferences.getString(KEY_BACK_UP_APP_ID, "");
    }

    public void setBackUpAppId(String appId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_BACK_UP_APP_ID, appId);
        editor.apply();
    }

    /**
     * Its null initializer runs before the constructor body, which then replaces it with the real
     * preferences object. Every accessor dereferences it.
     */
    private SharedPreferences preferences = null;

    /**
     * Public key names, so other classes can refer to the same stored entries that
     * isDrawBackground and getLocationTipCoins read.
     */
    public static final String KEY_DRAW_BACKGROUND = "is_draw_background";

    private String KEY_SHOW_SMALL_PURCHASE = "show_small_purchase";
    private String KEY_NOTIFICATION_INDEX = "notification_string_index";
    public static final String KEY_LOCATION_TIP_COINS = "location_tip_coind";

    /**
     * preferencesName is declared further down but is an instance field initializer. Those run
     * before the constructor body, so it is already set here.
     */
    private AppPreferences() {
        preferences = SandBoxDemoApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance lazily on the first call. Later calls return the same object, and so
     * the same preferences file.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }

        return instance;
    }

    public boolean shouldReadServer() {
        return preferences.getBoolean(KEY_SHOULD_READ_SERVER, false);
    }

    public void setShouldReadServer(boolean shouldReadServer) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOULD_READ_SERVER, shouldReadServer);
        editor.apply();
    }

    public void setUserName(String username) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_USERNAME, username);
        editor.apply();
    }

    public String getUserName() {
        return preferences.getString(PREFERENCES_USERNAME, "Coloring Book");
    }

    public void setImportCount(int number) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_IMPORT_COUNT, number);
        editor.apply();
    }


    /**
     * Several counters start from nonzero defaults: import count 1, new-app count 5, location tip
     * coins 5, bean count 10, score 100 and per-reward count 5. Code that treats zero as the
     * fresh-install value would be wrong for these.
     */
    public int getImportCount() {
        return preferences.getInt(KEY_IMPORT_COUNT, 1);
    }

    /**
     * Two keys declared in one statement. TIME holds a long and DAILY a string, each read by the
     * getter of the same name; getTime gives 0 and getDaily an empty string until written.
     */
    private static final String TIME = "TIME", DAILY = "DAILY";

    public void setTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(TIME, time);
        editor.apply();
    }

    public long getTime() {
        return preferences.getLong(TIME, 0);
    }


    public void setDaily(String daily) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DAILY, daily);
        editor.apply();
    }

    private static final String KEY_NEW_APP_COUNT = "NUMNEWAPP111";

    public void setNewAppCount(int count) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_NEW_APP_COUNT, count);
        editor.apply();
    }

    public int getNewAppCount() {
        return preferences.getInt(KEY_NEW_APP_COUNT, 5);
    }

    public String getDaily() {
        return preferences.getString(DAILY, "");
    }


    /**
     * Declared after isPrivacyAccepted uses it. As a static constant, its position in the class
     * does not matter.
     */
    private static final String KEY_PRIVACY = "PRIVACY";

    public String getUserId() {
        return preferences.getString(PREFERENCES_USERID, "");
    }

    public void setUserId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_USERID, id);
        editor.apply();
    }

    public void setLocationTipCoins(int coins) {
        preferences.edit().putInt(KEY_LOCATION_TIP_COINS, coins).apply();
    }

    public int getLocationTipCoins() {
        return preferences.getInt(KEY_LOCATION_TIP_COINS, 5);
    }

    public void setAvatar(String avatar) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AVATAR, avatar);
        editor.apply();
    }

    public String getAvatar() {
        return preferences.getString(KEY_AVATAR, "");
    }


    /**
     * Changing this name opens a different file, so every previously saved value would read as its
     * default.
     */
    private String preferencesName = "Sandbox_SPF";
    private static final String KEY_BEAN_COUNT = "NUM_BEAN";
    private static final String KEY_TIME_RECEIVED = "TIME_RECEIVE";
    private static final String KEY_SCORE = "SOCRE";
    private static final String KEY_WIN_COUNT = "NUMWIN";

    public boolean isDrawBackground() {
        return preferences.getBoolean(KEY_DRAW_BACKGROUND, true);
    }

    public void setDrawBackground(boolean drawBackground) {
        preferences.edit().putBoolean(KEY_DRAW_BACKGROUND, drawBackground).apply();
    }

    public boolean isShowOwner() {
        return preferences.getBoolean(KEY_IS_SHOW_OWNER, false);
    }

    private String KEY_UNLOCK_ALL = "unlock_all";
    private String KEY_REMOVE_ADS = "remove_ads";

    public void setRemoveAds(boolean val) {
        preferences.edit().putBoolean(KEY_REMOVE_ADS, val).apply();
    }

    public boolean isRemoveAds() {
        return preferences.getBoolean(KEY_REMOVE_ADS, false);
    }

    public void setUnlockAll(boolean val) {
        preferences.edit().putBoolean(KEY_UNLOCK_ALL, val).apply();
    }

    public boolean isUnlockAll() {
        return preferences.getBoolean(KEY_UNLOCK_ALL, false);
    }

    public void setShowOwner(boolean isShowOwner) {
        preferences.edit().putBoolean(KEY_IS_SHOW_OWNER, isShowOwner).apply();
    }

    ;

    public int getNumUnlock() {
        return preferences.getInt(KEY_NUM_UNLOCK, 0);
    }

    public void setNumUnlock(int number) {
        preferences.edit().putInt(KEY_NUM_UNLOCK, number).apply();
    }

    ;

    public int getBeanCount() {
        return preferences.getInt(KEY_BEAN_COUNT, 10);
    }

    public void setBeanCount(int number) {
        preferences.edit().putInt(KEY_BEAN_COUNT, number).apply();
    }

    ;


    public int getScore() {
        return preferences.getInt(KEY_SCORE, 100);
    }

    public void setScore(int score) {
        preferences.edit().putInt(KEY_SCORE, score).apply();
    }

    ;


    public int getWinCount() {
        return preferences.getInt(KEY_WIN_COUNT, 0);
    }

    public void setWinCount(int number) {
        preferences.edit().putInt(KEY_WIN_COUNT, number).apply();
    }

    ;


    public long getTimeReceived() {
        return preferences.getLong(KEY_TIME_RECEIVED, 0);
    }

    public void setTimeReceived(long time) {
        preferences.edit().putLong(KEY_TIME_RECEIVED, time).apply();
    }

    ;


    public boolean isSubscriptionEnabled() {
        return preferences.getBoolean(KEY_USER_SUBSCRIPTION, false);
    }

    public void setSubscriptionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_USER_SUBSCRIPTION, enabled).apply();
    }

    /**
     * This and isFirstOpen, isFirstColoring and isFirstAccess all default to true: each first-time
     * flag reads true until set false. isUserAgainOpen is the exception and defaults to false.
     */
    public boolean isUserFirstOpen() {
        return preferences.getBoolean(KEY_USER_FIRST_OPEN, true);
    }

    public void setUserFirstOpen(boolean firstOpen) {
        preferences.edit().putBoolean(KEY_USER_FIRST_OPEN, firstOpen).apply();
    }

    public boolean isUserAgainOpen() {
        return preferences.getBoolean(KEY_USER_AGAIN_OPEN, false);
    }

    public void setUserAgainOpen(boolean againOpen) {
        preferences.edit().putBoolean(KEY_USER_AGAIN_OPEN, againOpen).apply();
    }

    public boolean isRateUsShown() {
        return preferences.getBoolean(KEY_USER_RATE_US, false);
    }

    public void setRateUsShown(boolean isShown) {
        preferences.edit().putBoolean(KEY_USER_RATE_US, isShown).apply();
    }

    public boolean isFirstColoring() {
        return preferences.getBoolean(KEY_USER_FIRST_COLORING, true);
    }

    public void setFirstColoring(boolean firstColoring) {
        preferences.edit().putBoolean(KEY_USER_FIRST_COLORING, firstColoring).apply();
    }

    /**
     * The only write here that uses commit, which saves synchronously on the calling thread. The
     * value is unboxed, so null throws NullPointerException. The key is chosen by the caller, so
     * this can overwrite any entry in the file.
     */
    public void putLongValue(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    /**
     * defaultValue is unboxed for getLong, so a null default throws NullPointerException. A key
     * that holds a non-long value throws ClassCastException.
     */
    public Long getLongValue(String key, Long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public int getNotificationIndex() {
        return preferences.getInt(KEY_NOTIFICATION_INDEX, 0);
    }

    /**
     * Any argument other than -1 advances the stored index by exactly one, whatever its value; -1
     * resets it to 0. For example, from 3, updateNotificationIndex(7) stores 4.
     */
    public void updateNotificationIndex(int val) {
        if (val != -1) {
            preferences.edit().putInt(KEY_NOTIFICATION_INDEX, getNotificationIndex() + 1).apply();
        } else {
            preferences.edit().putInt(KEY_NOTIFICATION_INDEX, 0).apply();
        }
    }

    public int getRewardedCount() {
        return preferences.getInt(KEY_REWARDED_COUNT, 0);
    }

    /**
     * Same rule as updateNotificationIndex: -1 resets the count to 0, and any other value adds
     * one.
     */
    public void updateRewardedCount(int val) {
        if (val != -1) {
            preferences.edit().putInt(KEY_REWARDED_COUNT, getRewardedCount() + 1).apply();
        } else {
            preferences.edit().putInt(KEY_REWARDED_COUNT, 0).apply();
        }
    }

    /**
     * Resets to 5, the same value getPerRewardCount returns when nothing is stored, so a reset and
     * a fresh install read alike. Nothing in this class stores any other value under this key.
     */
    public void resetPerRewardCount() {
        preferences.edit().putInt(KEY_PER_REWARD_COUNT, 5).apply();
    }

    public int getPerRewardCount() {
        return preferences.getInt(KEY_PER_REWARD_COUNT, 5);
    }

    public String getCurDay() {
        return preferences.getString(KEY_CUR_DAY, "");
    }


    public void setCurDay(String day) {
        preferences.edit().putString(KEY_CUR_DAY, day).apply();
    }

    public void setFirstAccess(boolean isFirstAccess) {
        preferences.edit().putBoolean(KEY_IS_FIRST_ACCESS, isFirstAccess).apply();
    }

    public boolean isFirstAccess() {
        return preferences.getBoolean(KEY_IS_FIRST_ACCESS, true);
    }

    public String getFinishedGifNames() {
        return preferences.getString(KEY_GIF_FINISHED_NAMES, "");
    }

    /**
     * Names are stored as one string, each name followed by a space. Starting from "", adding
     * "cat" gives "cat ". A name is present only as a whole name between spaces.
     */
    public void addFinishedGifName(String name) {
        // The leading space added to the stored string lets the first name match. The trailing
        // space in the probe keeps "cat" from matching "cats ".
        if (!(" " + getFinishedGifNames()).contains(" " + name + " ")) {
            StringBuilder sb = new StringBuilder(getFinishedGifNames())
                    .append(name + " ");
            preferences.edit().putString(KEY_GIF_FINISHED_NAMES, sb.toString()).apply();
        }
    }

    /**
     * Removes the whole name with its trailing space. Removing "cat" from "cat dog " gives "dog ".
     */
    public void removeFinishedGifName(String name) {
        // The added leading space lets the first name be found, and substring(1) drops it again.
        // Every occurrence is replaced. If the name is absent, the same string is saved back.
        String names = (" " + getFinishedGifNames()).replace(" " + name + " ", " ").substring(1);
        preferences.edit().putString(KEY_GIF_FINISHED_NAMES, names).apply();
    }

    public String getGifFileNames() {
        return preferences.getString(KEY_GIF_FILE_NAMES, "");
    }

    /**
     * Same space-separated format and whole-name check as the finished names, stored under a
     * separate key.
     */
    public void addGifFileName(String gifFileName) {
        String names = getGifFileNames();
        if (!(" " + names).contains(" " + gifFileName + " ")) {
            StringBuilder sb = new StringBuilder(names).append(gifFileName + " ");
            preferences.edit().putString(KEY_GIF_FILE_NAMES, sb.toString()).apply();
        }
    }
}
