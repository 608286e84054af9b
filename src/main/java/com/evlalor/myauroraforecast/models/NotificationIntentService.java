/*
 * Receives Firebase data messages and shows the "message" text as a notification that opens
 * MainActivity; onNewToken saves a refreshed token and schedules a notification update through
 * AuroraDataSync. On Android O and later the notification goes through a high-importance channel
 * created on first use, and it is posted only when notifications are enabled. On older versions
 * the sound, vibration and lights are taken from SettingsPrefs.
 */
package com.evlalor.myauroraforecast.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecastpro.R;

import java.util.Date;
import java.util.Random;

import app.aurora.sync.AppLifecycleHelper;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.SettingsPrefs;

public class NotificationIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message){

        String from = message.getFrom();
        // The text comes from the data payload under "message" and is used as the body, the ticker
        // and the expanded text.
        String notification = message.getData().get("message");

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent startIntent = new Intent(this, MainActivity.class);
        // The extra marks the launch as coming from a notification; CLEAR_TOP with SINGLE_TOP
        // brings an existing MainActivity to the top and hands it the intent instead of stacking a
        // new one.
        startIntent.putExtra("WAS_NOTIFIED", true);

        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id is the current time in seconds wrapped into the int range, plus 0 to 99, so
        // messages in the same second usually get separate notifications; at 1000 seconds the id
        // falls between 1000 and 1099.
        int id = (int) ((new Date().getTime()/1000L)%Integer.MAX_VALUE);
        id += new Random().nextInt(100);

        // Android O and later need a channel for every notification, so this branch builds against
        // one fixed channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on first use, before anything is posted to it.
            if (manager.getNotificationChannel("com.northlight.myauroraforecast.alerts") == null) {
                manager.createNotificationChannel(new NotificationChannel("com.northlight.myauroraforecast.alerts",
                        getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
            }
            Notification.Builder notificationBuilder = new Notification.Builder(this, "com.northlight.myauroraforecast.alerts")
                    .setSmallIcon(R.mipmap.ic_launcher_notifications)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(notification))
                    .setTicker(notification)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(notification);

            // The large icon is set only below Android 13.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                notificationBuilder
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher_round));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // notification and updates its extras; FLAG_IMMUTABLE keeps the intent from being
            // modified by whoever sends it.
            notificationBuilder
                    .setContentIntent(PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE));
            try{
                // On this path nothing is posted when the user has turned off notifications for
                // the app.
                if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    manager.notify(id /* ID of notification */, notificationBuilder.build());
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        else{

            // Before channels existed, sound and vibration are set on each notification from the
            // app's settings.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher_round))
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notification))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setTicker(notification)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(notification);

            // A non-empty sound is a URI string used in place of the default sound.
            String sound = SettingsPrefs.getNotificationSound(this);

            // Lights are always on and vibration follows the vibrate setting; with sounds enabled
            // a custom URI replaces DEFAULT_SOUND, and with sounds disabled no sound is set.
            if (SettingsPrefs.isVibrateEnabled(this)){
                if (SettingsPrefs.isNotificationSoundsEnabled(this)) {
                    if (sound.length() > 0) {
                        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                        notificationBuilder.setSound(Uri.parse(sound));
                    } else {
                        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                }
            } else {
                if (SettingsPrefs.isNotificationSoundsEnabled(this)){
                    if (sound.length() > 0) {
                        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                        notificationBuilder.setSound(Uri.parse(sound));
                    } else {
                        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
                    }
                } else {
                    notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                }
            }

            try {
                notificationBuilder.setShowWhen(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // FLAG_IMMUTABLE exists from Android 6, so older versions pass only
            // FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notificationBuilder
                        .setContentIntent(PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE));
            }else{
                notificationBuilder
                        .setContentIntent(PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            try {
                manager.notify(id /* ID of notification */, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty tokens are ignored; a valid one is saved before the notification update is
     * scheduled.
     */
    @Override
    public void onNewToken(String refreshedToken) {

        System.err.println("Token refresh");

        if (refreshedToken != null) {

            try {

                if (refreshedToken.length() > 0) {

                    AppLifecycleHelper.saveToken(getApplicationContext(), refreshedToken);

                    AuroraDataSync.scheduleNotificationUpdate(getApplicationContext(), false);

                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
