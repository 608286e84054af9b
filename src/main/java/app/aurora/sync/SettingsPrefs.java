/*
 * Reads notification settings from the default preferences and compares them with the copy last
 * stored in the "LastSent" store, to tell whether they need to be sent again.
 * buildSettingsSnapshot collects the current values, including language and push id, as strings
 * under the same keys that saveSettingsSnapshot writes and hasSettingsChanged compares.
 * markForceUpdate sets a flag in LastSent that makes hasSettingsChanged report a change until a
 * saved snapshot clears it.
 */
package app.aurora.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlalor.myauroraforecastpro.R;

import java.util.HashMap;
import java.util.Map;

public class SettingsPrefs {
	 public static boolean isForceUpdate(Context context){
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        // force_update is kept in LastSent, not in the default preferences.
        return prefs.getBoolean("force_update",false);
    }

	 public static String getAuroraMapType(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("aurora_map_type","hybrid");
	 }

	 public static String getDailyForecast(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("daily_forecast", "7"); // Default to 7
    }

	 public static boolean hasSettingsChanged(Context context){
        boolean settings_changed = false;
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        String lang = null;
        try {
            // The language comes from a string resource, so it follows the app's locale; "en" is
            // used only if the lookup fails.
            lang = context.getString(R.string.notification_language);
        } catch (Exception ext){ext.printStackTrace();}
        if (lang == null){
            lang = "en";
        }
		String daily_forecast_value = getDailyForecast(context);
		String high_kp_value = getHighKpValue(context);
		boolean next_hour = isNextHourEnabled(context);
		boolean next_night = isNextNightEnabled(context);
		boolean not_in_summer = isNotInSummer(context);
		String push_id = AppLifecycleHelper.getPushId(context);
        // Stored strings default to empty, so with no snapshot saved yet any current value such as
        // the default "7" differs and counts as a change. Stored booleans default to true, like
        // the current ones, so they alone do not.
        String old_daily_forecast_value = prefs.getString("daily_forecast", "");
		String old_high_kp_value = prefs.getString("high_kp_value", "");
		boolean old_next_hour = prefs.getBoolean("next_hour", true);
		boolean old_next_night = prefs.getBoolean("next_night", true);
		boolean old_not_in_summer = prefs.getBoolean("not_in_summer", true);
		boolean old_force_update = prefs.getBoolean("force_update", false);
		if (!daily_forecast_value.equals(old_daily_forecast_value) || !high_kp_value.equals(old_high_kp_value) || next_hour != old_next_hour || next_night != old_next_night || not_in_summer != old_not_in_summer){
		    settings_changed = true;
        }
        String old_lang = prefs.getString("lang", "");
		if (!lang.equals(old_lang)){
            settings_changed = true;
		}
        String old_push_id = prefs.getString("push_id", "");
        if (!push_id.equals(old_push_id)){
            settings_changed = true;
        }
		// A pending force flag reports a change even when every value matches.
		if (old_force_update){
            settings_changed = true;
        }
        return settings_changed;
    }

	 public static String getHighKpValue(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("high_kp_value", "7"); // Default to 7
    }

	 public static boolean isNextHourEnabled(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("next_hour", true);
    }

	 public static boolean isNextNightEnabled(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("next_night", true);
    }

	 public static boolean isNotInSummer(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("not_in_summer", true);
    }

	 public static String getNotificationSound(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("notification_sound","");
	}

	 public static boolean isNotificationSoundsEnabled(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notification_sounds",true);
	}

	 public static boolean isVibrateEnabled(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notification_vibrate",true);
	}

	 public static boolean isShowToursEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("show_tours",true);
	}

	 /**
	  * Booleans are stored as "true" or "false" so that saveSettingsSnapshot can parse them back
	  * with Boolean.valueOf. If a lookup throws, the map is returned with only the entries put
	  * before the failure.
	  */
	 public static Map<String, String> buildSettingsSnapshot(Context context) {
        Map<String, String> settings = new HashMap<>();
		try {
			String lang = null;
			try {
				lang = context.getString(R.string.notification_language);
			} catch (Exception ext) {
				ext.printStackTrace();
			}
			if (lang == null) {
				lang = "en";
			}
			settings.put("daily_forecast", getDailyForecast(context));
			settings.put("high_kp_value", getHighKpValue(context));
			settings.put("next_hour", String.valueOf(isNextHourEnabled(context)));
			settings.put("next_night", String.valueOf(isNextNightEnabled(context)));
			settings.put("not_in_summer", String.valueOf(isNotInSummer(context)));
			// Records whether a forced update was pending when the snapshot was taken, so saving
			// clears the flag only then; a markForceUpdate made after the snapshot stays set.
			settings.put("force_update", String.valueOf(isForceUpdate(context)));
			settings.put("push_id", AppLifecycleHelper.getPushId(context));
			settings.put("lang", lang);
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return settings;
	}

     public static String getUnitOfMeasure(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "automatic" is returned when the user never picked a unit.
		return prefs.getString("unit_of_measure","automatic");

	}

	 public static void markForceUpdate(Context context){
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the next hasSettingsChanged call sees the flag.
        editor.putBoolean("force_update", true);
        editor.commit();
    }

	 public static void saveSettingsSnapshot(Context context, Map<String, String> settings) {
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("daily_forecast", settings.get("daily_forecast"));
        editor.putString("high_kp_value", settings.get("high_kp_value"));
        // Boolean.valueOf gives false for a missing or null entry, so an incomplete map stores
        // false for these flags.
        editor.putBoolean("next_hour", Boolean.valueOf(settings.get("next_hour")));
        editor.putBoolean("next_night", Boolean.valueOf(settings.get("next_night")));
        editor.putBoolean("not_in_summer", Boolean.valueOf(settings.get("not_in_summer")));
        editor.putString("lang",settings.get("lang"));
        editor.putString("push_id", settings.get("push_id"));
        // The flag is only ever cleared here, never set, so a force that was not in the snapshot
        // survives this save.
        if (Boolean.valueOf(settings.get("force_update"))){
            editor.putBoolean("force_update", false);
        }
		// apply writes to disk in the background; the values are visible to reads at once.
		editor.apply();
    }
}
