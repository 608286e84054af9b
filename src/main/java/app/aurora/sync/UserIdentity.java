/*
 * Returns a per-install user id kept in the "UserIdentity" store, creating it on first call as
 * "MAFA-" plus a random UUID, upper-cased, which makes 41 characters. Later calls return the
 * stored value, and any exception makes the method return an empty string.
 */
package app.aurora.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserIdentity {

	private static String idPrefix = "MAFA";

	public static String getOrCreateAppUserId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("UserIdentity", Context.MODE_PRIVATE);
            String appUserId = prefs.getString("appUserID", "");
            if (appUserId.length() == 0) {
                appUserId = (idPrefix + "-" + UUID.randomUUID().toString()).toUpperCase();
                // The id is returned at once while apply saves it in the background.
                prefs.edit().putString("appUserID", appUserId).apply();
            }
            return appUserId;
        } catch (Exception ext){ext.printStackTrace();}
        return "";
    }
}
