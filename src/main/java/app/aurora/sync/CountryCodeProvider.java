package app.aurora.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.evlalor.myauroraforecast.models.CustomGeocoder;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.google.android.gms.location.LocationServices;

/**
 * The locations the app works with: the custom location the user picked, the device's last fix
 * (in memory, and persisted for the next start), the location last registered for notifications,
 * and the country code of the device's location.
 */
public class CountryCodeProvider {

    public static final String PREFS_NAME = "LocationPrefs";

    /**
     * Set by MainActivity between onStart and onPause.
     */
    public static boolean isInForeground = false;

    private static volatile Location lastLocation;
    private static volatile String countryCode;

    /**
     * The saved custom location, or null when the device location is used.
     */
    public static CustomLocation getCustomLocation(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains("custom_latitude")) {
            return null;
        }
        CustomLocation location = new CustomLocation();
        location.setLatitude(Double.longBitsToDouble(prefs.getLong("custom_latitude", 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong("custom_longitude", 0)));
        location.setLocationName(prefs.getString("custom_name", null));
        location.setTimezone(prefs.getString("custom_timezone", null));
        return location;
    }

    /**
     * Saves the custom location; null clears it. A new location is reported once by
     * StatsPrefsName.isChanged, so the Now screen refreshes for it.
     */
    public static void saveLocation(Context context, CustomLocation location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (location == null) {
            editor.remove("custom_latitude").remove("custom_longitude").remove("custom_name").remove("custom_timezone");
        } else {
            editor.putLong("custom_latitude", Double.doubleToRawLongBits(location.getLatitude()))
                    .putLong("custom_longitude", Double.doubleToRawLongBits(location.getLongitude()))
                    .putString("custom_name", location.getLocationName())
                    .putString("custom_timezone", location.getTimezone());
            StatsPrefsName.changed = true;
        }
        editor.apply();
    }

    /**
     * The device's last fix in this process, or null.
     */
    public static Location getCurrentLocation() {
        return lastLocation;
    }

    public static void clearLastKnownLocation() {
        lastLocation = null;
    }

    /**
     * The device's last fix as persisted, so it outlives the process.
     */
    public static Location getDeviceLocation(Context context) {
        return readLocation(context, "device_");
    }

    /**
     * The location that the server last accepted for notifications.
     */
    public static Location getNotificationLocation(Context context) {
        return readLocation(context, "notification_");
    }

    public static void setNotificationLocation(Context context, Location location) {
        writeLocation(context, "notification_", location);
    }

    /**
     * Takes a new device fix: keeps and persists it, looks up its country code off the main
     * thread, lets the notification registration follow it, and with fetch true fetches the
     * forecast for it.
     */
    public static void updateLocation(final Location location, final Context context, boolean fetch) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        writeLocation(context, "device_", location);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = new CustomGeocoder(context).getCountryCodeFromLocation(location.getLatitude(), location.getLongitude());
                if (code != null) {
                    countryCode = code;
                }
            }
        }).start();
        AuroraDataSync.scheduleNotificationUpdate(context, false);
        if (fetch) {
            AuroraDataSync.retryFetchAuroraData();
        }
    }

    /**
     * Asks the fused location provider for the device's location; a fix ends in updateLocation
     * with a fetch.
     */
    public static void refreshLocation(final Context context) {
        try {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                    .addOnSuccessListener(location -> updateLocation(location, context, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetLocationState(Context context) {
        countryCode = null;
        refreshLocation(context);
    }

    /**
     * ISO code of the device location's country, or null until it is known.
     */
    public static String getCountryCode() {
        return countryCode;
    }

    private static Location readLocation(Context context, String prefix) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(prefix + "latitude")) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(Double.longBitsToDouble(prefs.getLong(prefix + "latitude", 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(prefix + "longitude", 0)));
        return location;
    }

    private static void writeLocation(Context context, String prefix, Location location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (location == null) {
            editor.remove(prefix + "latitude").remove(prefix + "longitude");
        } else {
            editor.putLong(prefix + "latitude", Double.doubleToRawLongBits(location.getLatitude()))
                    .putLong(prefix + "longitude", Double.doubleToRawLongBits(location.getLongitude()));
        }
        editor.apply();
    }
}
