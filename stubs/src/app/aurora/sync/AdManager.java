// Plain stand-in for the app's ad service, which is not rebuilt here: every call is accepted and
// no ad is ever loaded or shown.
package app.aurora.sync;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public final class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    private AdManager() {
    }

    /** Every caller gets the same instance. */
    public static AdManager getInstance(Context context) {
        return INSTANCE;
    }

    public void init(Activity activity) {
    }

    public void showBanner(ViewGroup container, Activity activity, int viewId) {
    }

    public void showBanner() {
    }

    public void setupBanner(ViewGroup container, Activity activity, int viewId) {
    }

    public void attachBanner(ViewGroup container, Activity activity, int viewId) {
    }

    public void addBanner(ViewGroup container, Activity activity, int viewId) {
    }

    public void loadAds() {
    }

    public void cache() {
    }

    public void preload() {
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }
}
