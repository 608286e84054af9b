/*
 * Main-thread step run while the semaphore permit is held. It calls updateNotifications with the
 * starter's context and host flag, and releases the permit itself if that call throws.
 */
package app.aurora.sync;

class NotificationUpdateRunner implements Runnable {

    final NotificationSemaphoreRunner semaphoreRunner;
    NotificationUpdateRunner(NotificationSemaphoreRunner semaphoreRunner) {
        this.semaphoreRunner = semaphoreRunner;
    }

    public void run() {
        try {
            NotificationUpdateStarter starter = semaphoreRunner.starter;
            AuroraDataSync.updateNotifications(starter.context, starter.backupHost);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                AuroraDataSync.notifySemaphore.release();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
