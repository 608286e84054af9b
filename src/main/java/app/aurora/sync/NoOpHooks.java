/*
 * Two hook methods that take a Context and do nothing.
 */
package app.aurora.sync;

import android.content.Context;

public class NoOpHooks {

        public static void warmUp(Context context) {
        }

        public static void releaseResources(Context context) {
        }
    }
