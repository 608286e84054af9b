/*
 * First step of a notification update, posted to the main looper. It creates the single-permit
 * semaphore on first use, then starts a thread running NotificationSemaphoreRunner so the blocking
 * acquire stays off the main thread.
 */
package app.aurora.sync;

import android.content.Context;

import java.util.concurrent.Semaphore;

class NotificationUpdateStarter implements Runnable {

    final Context context;
    final boolean backupHost;

    NotificationUpdateStarter(final Context context, final boolean backupHost) {
        this.context = context;
        this.backupHost = backupHost;
    }

    @Override
    public void run() {
        try {
            if(AuroraDataSync.notifySemaphore == null) {
                AuroraDataSync.notifySemaphore = new Semaphore(1);
            }
            Runnable r = new NotificationSemaphoreRunner(this);
            new Thread(r).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
