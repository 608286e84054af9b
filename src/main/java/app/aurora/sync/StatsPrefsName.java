package app.aurora.sync;

import android.content.Context;

/**
 * The "Stats" preferences file, which keeps each image's last update time, and the flag that a new
 * custom location was saved.
 */
public class StatsPrefsName {

    public static final String NAME = "Stats";

    /**
     * Set by CountryCodeProvider when a new custom location is saved.
     */
    static volatile boolean changed = false;

    /**
     * True when the server's lastUpdated for the image differs from the one saved.
     */
    public static boolean hasImageChanged(Context context, String imageId, long lastUpdated) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(imageId, 0) != lastUpdated;
    }

    public static void saveImageLastUpdated(Context context, String imageId, long lastUpdated) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(imageId, lastUpdated).apply();
    }

    /**
     * True once after a new custom location was saved; reading it clears the flag.
     */
    public static boolean isChanged() {
        boolean wasChanged = changed;
        changed = false;
        return wasChanged;
    }
}
