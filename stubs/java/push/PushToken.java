// A stand-in for the push service's device token, which can't be had.
package push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stand-in for the push service's device token: a random id made on first use and kept in
 * the app's private preferences, so every start hands out the same token. No push service is
 * reached.
 */
public class PushToken {

    public static String get(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("push_token", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
