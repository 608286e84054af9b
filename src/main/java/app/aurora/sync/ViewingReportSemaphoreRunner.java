/*
 * Worker-thread step started by ViewingReportStarter. It waits for notifySemaphore's single permit
 * and then posts ViewingReportRunner to the main looper.
 */
package app.aurora.sync;

import android.os.Handler;
import android.os.Looper;

class ViewingReportSemaphoreRunner implements Runnable {

    final ViewingReportStarter starter;
    ViewingReportSemaphoreRunner(ViewingReportStarter starter) {
        this.starter = starter;
    }

    public void run() {
        try {
            AuroraDataSync.notifySemaphore.acquire();
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new ViewingReportRunner(this));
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
