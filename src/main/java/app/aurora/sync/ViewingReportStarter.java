/*
 * Posted to the main looper by scheduleViewingReport. It creates the single-permit notifySemaphore
 * shared with the notification chain if it is still null. It then starts a thread running
 * ViewingReportSemaphoreRunner so waiting for the permit never blocks the main thread.
 */
package app.aurora.sync;

import android.content.Context;

import java.util.concurrent.Semaphore;

class ViewingReportStarter implements Runnable {

    final Context context;
    final boolean backupHost;

    ViewingReportStarter(final Context context, final boolean backupHost) {
        this.context = context;
        this.backupHost = backupHost;
    }

    @Override
    public void run() {
        try {
            if(AuroraDataSync.notifySemaphore == null) {
                AuroraDataSync.notifySemaphore = new Semaphore(1);
            }
            Runnable r = new ViewingReportSemaphoreRunner(this);
            new Thread(r).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
