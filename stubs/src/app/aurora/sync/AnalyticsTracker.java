// Plain stand-in for the app's analytics service, which is not rebuilt here: events are accepted
// and nothing is recorded or sent.
package app.aurora.sync;

import android.content.Context;

public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static void logEvent(Context context, String event) {
    }
}
