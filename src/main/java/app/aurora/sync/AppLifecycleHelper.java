package app.aurora.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.controllers.NotificationServiceReceiver;

/**
 * Keeps the push token (with the one it replaced, so the server can move the registration) and
 * does the work due when an activity starts.
 */
public class AppLifecycleHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * A token that differs from the saved one moves the saved one to the old id.
     */
    public static void saveToken(Context context, String token) {
        String previous = getPushId(context);
        SharedPreferences.Editor editor = prefs(context).edit();
        if (previous.length() > 0 && !previous.equals(token)) {
            editor.putString("old_push_id", previous);
        }
        editor.putString("push_id", token).commit();
    }

    public static String getPushId(Context context) {
        return prefs(context).getString("push_id", "");
    }

    public static String getOldPushId(Context context) {
        return prefs(context).getString("old_push_id", "");
    }

    /**
     * Brings the notification registration up to date and makes sure the periodic location work
     * is scheduled.
     */
    public static void onActivityStarted(Activity activity) {
        AuroraDataSync.scheduleNotificationUpdate(activity, false);
        activity.sendBroadcast(new Intent(activity, NotificationServiceReceiver.class));
    }
}
