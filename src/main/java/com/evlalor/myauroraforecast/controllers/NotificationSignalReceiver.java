/*
 * Handles a broadcast by asking AuroraDataSync to schedule a notification update, dropping
 * broadcasts that arrive within sixty seconds of the last handled one.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.aurora.sync.AuroraDataSync;

public class NotificationSignalReceiver extends BroadcastReceiver {
    /**
     * Static, so the throttle outlasts each receiver instance; zero lets the first broadcast
     * through.
     */
    private static long lastReceiveTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore signals arriving within a minute of the last handled one
        if (lastReceiveTime >= System.currentTimeMillis() - 1000 * 60) {
            return;
        }
        if (context != null) {
            try {
                // Set before scheduling, so a failed call still starts the one-minute quiet
                // window.
                lastReceiveTime = System.currentTimeMillis();
                AuroraDataSync.scheduleNotificationUpdate(context, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
