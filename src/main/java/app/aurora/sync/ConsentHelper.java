package app.aurora.sync;

import android.content.Context;

/**
 * Whether the user accepted the data use the consent screen explains. The flag is kept in the
 * "AppExplanation" preferences.
 */
public class ConsentHelper {

    private static volatile boolean consent = false;

    public static boolean hasConsent(Context context) {
        consent = context.getSharedPreferences("AppExplanation", Context.MODE_PRIVATE).getBoolean("consent", false);
        return consent;
    }

    /**
     * The flag as last read or set.
     */
    public static boolean hasConsent() {
        return consent;
    }

    public static void setConsent(Context context, boolean given) {
        context.getSharedPreferences("AppExplanation", Context.MODE_PRIVATE).edit().putBoolean("consent", given).apply();
        consent = given;
    }
}
