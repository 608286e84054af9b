/*
 * Worker-thread step started by NotificationUpdateStarter. It blocks on notifySemaphore's single
 * permit, then posts NotificationUpdateRunner to the main looper.
 */
package app.aurora.sync;

import android.os.Handler;
import android.os.Looper;

class NotificationSemaphoreRunner implements Runnable {

    final NotificationUpdateStarter starter;
    NotificationSemaphoreRunner(NotificationUpdateStarter starter) {
        this.starter = starter;
    }

    public void run() {
        try {
            AuroraDataSync.notifySemaphore.acquire();
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new NotificationUpdateRunner(this));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    AuroraDataSync.notifySemaphore.release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
