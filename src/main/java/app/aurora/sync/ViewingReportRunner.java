/*
 * Main-thread step of the viewing-report chain, run while the permit is held. It marks a forced
 * update in SettingsPrefs, then calls updateNotifications with the starter's context and host
 * flag, and releases the permit if anything throws.
 */
package app.aurora.sync;

class ViewingReportRunner implements Runnable {

    final ViewingReportSemaphoreRunner semaphoreRunner;
    ViewingReportRunner(ViewingReportSemaphoreRunner semaphoreRunner) {
        this.semaphoreRunner = semaphoreRunner;
    }

    public void run() {
        try {
            SettingsPrefs.markForceUpdate(semaphoreRunner.starter.context);
            ViewingReportStarter starter = semaphoreRunner.starter;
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
