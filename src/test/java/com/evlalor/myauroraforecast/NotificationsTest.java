/*
 * Exercises the push-notification path against StubServer. A received push message becomes a
 * posted notification, and a new push token is saved and registered. Registration is re-sent only
 * when the saved place moves far enough or a setting changes. Boot enqueues periodic work whose
 * worker passes a location fix on, broadcast signals are throttled, and a saved settings snapshot
 * decides whether settings count as changed. The tests share static state that TestApp resets
 * before each one, and several read or swap private static fields such as AuroraDataSync's
 * notifySemaphore by reflection.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.controllers.NotificationService;
import com.evlalor.myauroraforecast.controllers.NotificationSignalReceiver;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.NotificationIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import app.aurora.sync.AppLifecycleHelper;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.SettingsPrefs;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends TestApp {

    /**
     * Path of the registration endpoint; registerRequests counts logged requests that end with it,
     * on whichever host they went to.
     */
    private static final String REGISTER = "/app-apis/aurora/notifications.php";
    private final Application app = TestApp.app();

    @Test
    public void aPushMessageBecomesANotificationThatOpensMain() {
        Bundle data = new Bundle();
        data.putString("message", "Aurora likely tonight");
        // onMessageReceived is called directly on a created service, with a RemoteMessage built
        // from a Bundle whose "message" entry is expected to become the notification text.
        Robolectric.buildService(NotificationIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checking the channel as well as the posted notification shows that the service creates
        // the channel itself before posting on it.
        assertNotNull(manager.getNotificationChannel("com.northlight.myauroraforecast.alerts"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("com.northlight.myauroraforecast.alerts", n.getChannelId());
        assertEquals("Aurora likely tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content intent is what a tap opens: an activity intent for
        // MainActivity with WAS_NOTIFIED set to true.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("WAS_NOTIFIED", false));
    }

    @Test
    public void aNewTokenIsSavedAndRegisteredWithTheOldOneAsOldId() {
        NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class).create().get();
        service.onNewToken("token-a");
        assertEquals("token-a", AppLifecycleHelper.getPushId(app));
        // Registration finishes off the test thread, so waitFor pumps the main looper until
        // StubServer has recorded the token; the first token has no predecessor, so no oldID is
        // sent.
        TestApp.waitFor("token-a registered", () -> StubServer.registrations().containsKey("token-a"));
        assertNull(StubServer.registrations().get("token-a").get("oldID"));

        service.onNewToken("token-b");
        TestApp.waitFor("token-b registered", () -> StubServer.registrations().containsKey("token-b"));
        // The second registration carries the first token as oldID, linking the new token to the
        // one it replaces.
        assertEquals("token-a", StubServer.registrations().get("token-b").get("oldID"));
        // The update hands its single permit back when done; waiting for that keeps the work from
        // still running when the next test resets the semaphore.
        Semaphore permit = TestApp.get(AuroraDataSync.class, "notifySemaphore");
        TestApp.waitFor("the permit back", () -> permit.availablePermits() == 1);
    }

    @Test
    public void registrationIsSentOnAMoveOrASettingAndFallsBackToTheBackupHost() {
        AppLifecycleHelper.saveToken(app, "tok");
        customLocation(64.80, 18.0);
        // With a token and a place saved, scheduling creates the shared semaphore and sends the
        // first registration.
        AuroraDataSync.scheduleNotificationUpdate(app, false);
        TestApp.waitFor("first registration", () -> StubServer.registrations().containsKey("tok"));
        Semaphore permit = TestApp.get(AuroraDataSync.class, "notifySemaphore");
        TestApp.waitFor("the permit back", () -> permit.availablePermits() == 1);
        assertEquals("64.8", registration().get("lat"));

        // update returns how many registration requests one update made; with nothing changed
        // since the first registration it makes none.
        assertEquals(0, update(permit));
        // Trace: 64.80 to 64.835 sends nothing, but 64.845 sends one. That is 0.045 from the last
        // place sent and only 0.01 from the last place saved, so the distance is measured from the
        // place last sent.
        customLocation(64.835, 18.0);
        assertEquals(0, update(permit));
        customLocation(64.845, 18.0);
        assertEquals(1, update(permit));
        assertEquals("64.845", registration().get("lat"));
        // A 0.045 move in longitude alone also triggers a registration.
        customLocation(64.845, 18.045);
        assertEquals(1, update(permit));
        assertEquals("18.045", registration().get("long"));

        // commit() writes synchronously, so the update that follows already sees the new
        // high_kp_value and sends it with no move.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("high_kp_value", "5").commit();
        assertEquals(1, update(permit));
        assertEquals("5", registration().get("highKPValue"));

        // With the main host down, one update makes two requests, the failed one and the retry on
        // the backup host; the false next_hour setting is sent as "0".
        StubServer.setHostMode("www.aurora-api.example", StubServer.Mode.DOWN);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("next_hour", false).commit();
        assertEquals(2, update(permit));
        assertTrue(StubServer.requests().contains("www.aurora-api-backup.example " + REGISTER));
        assertEquals("0", registration().get("nextHour"));

        // answers cut short on both hosts: the permit comes back, and nothing counts as sent
        StubServer.setHostMode("www.aurora-api.example", StubServer.Mode.CUT);
        StubServer.setHostMode("www.aurora-api-backup.example", StubServer.Mode.CUT);
        // A fresh setting change gives this update a reason to send even though the place has not
        // moved.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("next_night", false).commit();
        assertEquals(2, update(permit));
        // No snapshot of the changed next_night value was saved, so settings still compare as
        // changed.
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
    }

    @Test
    public void bootEnqueuesThePeriodicWorkWhoseWorkerHandsAFixOn() throws Exception {
        // Unique work name; the work is looked up by it and must also carry it as a tag.
        String name = "com.forecastapps.myauroraforecastpro_NotificationService";
        // a worker run of an earlier test may have left its client: this run must ask for fixes again
        TestApp.set(NotificationService.class, "locationClient", null);
        try {
            // Running the androidx startup provider initializes WorkManager; if it is already
            // initialized in this JVM, the call throws and the exception is caught below.
            Robolectric.setupContentProvider(InitializationProvider.class, "com.evlalor.myauroraforecastpro.androidx-startup");
        } catch (IllegalStateException alreadyInitialized) {
            // WorkManager is one per JVM
        }
        // the worker runs with WorkManager's context, which an earlier test may have made
        Application host = (Application) WorkManagerImpl.getInstance(app).getApplicationContext();
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Idling runs the boot receiver so the periodic work is enqueued before it is looked up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(name));

        LocationManager locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // A simulated fix reaches the worker only once it has registered a location listener, so
        // the test waits for that first.
        TestApp.waitFor("the worker to ask for fixes", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // One fix goes to each enabled provider, so the worker receives it whichever provider it
        // listens on.
        for (String provider : locations.getProviders(true)) {
            Location fix = new Location(provider);
            fix.setLatitude(69.65);
            fix.setLongitude(18.96);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
        }
        // The worker passes the fix to CountryCodeProvider, and getDeviceLocation then returns it.
        TestApp.waitFor("the fix handed on", () -> CountryCodeProvider.getCurrentLocation() != null);
        assertEquals(69.65, CountryCodeProvider.getDeviceLocation(host).getLatitude(), 1e-9);
        // Periodic work returns to ENQUEUED after a run completes, so that state marks the worker
        // as finished.
        TestApp.waitFor("the worker to finish", () -> state(name) == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void aSecondSignalWithinAMinuteIsIgnored() {
        // the update that a signal schedules creates the shared semaphore first
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        TestApp.idle();
        // The first signal's update created the semaphore; setting it back to null shows whether a
        // later signal starts another update.
        assertNotNull(TestApp.get(AuroraDataSync.class, "notifySemaphore"));
        TestApp.set(AuroraDataSync.class, "notifySemaphore", null);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        TestApp.idle();
        // Still null: a signal arriving within a minute of the last one is dropped.
        assertNull(TestApp.get(AuroraDataSync.class, "notifySemaphore"));

        // Backdating lastReceiveTime by 61 s, just over a minute, lets the next signal through
        // again.
        TestApp.set(NotificationSignalReceiver.class, "lastReceiveTime", System.currentTimeMillis() - 61000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        TestApp.idle();
        assertNotNull(TestApp.get(AuroraDataSync.class, "notifySemaphore"));
    }

    @Test
    public void settingsCountAsChangedUntilASnapshotOfThemIsSaved() {
        // Saving a snapshot built from the current settings makes hasSettingsChanged false; each
        // later change below makes it true until the next snapshot.
        snapshot();
        assertFalse(SettingsPrefs.hasSettingsChanged(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("daily_forecast", "3").commit();
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
        snapshot();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("not_in_summer", false).commit();
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
        snapshot();
        // A new push token counts as a change just as a preference does.
        AppLifecycleHelper.saveToken(app, "new-token");
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
        snapshot();
        // Changing only the lang entry of a saved snapshot makes it differ from a freshly built
        // one, so the language is part of the comparison.
        Map<String, String> otherLanguage = SettingsPrefs.buildSettingsSnapshot(app);
        otherLanguage.put("lang", "de");
        SettingsPrefs.saveSettingsSnapshot(app, otherLanguage);
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
        snapshot();
        assertFalse(SettingsPrefs.hasSettingsChanged(app));

        // After markForceUpdate, saving a snapshot built before the flag leaves settings changed;
        // only a snapshot built after the flag clears it.
        Map<String, String> beforeFlag = SettingsPrefs.buildSettingsSnapshot(app);
        SettingsPrefs.markForceUpdate(app);
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
        SettingsPrefs.saveSettingsSnapshot(app, beforeFlag);
        assertTrue(SettingsPrefs.hasSettingsChanged(app));
        snapshot();
        assertFalse(SettingsPrefs.hasSettingsChanged(app));
    }

    private void snapshot() {
        SettingsPrefs.saveSettingsSnapshot(app, SettingsPrefs.buildSettingsSnapshot(app));
    }

    /**
     * Saves a chosen place through CountryCodeProvider; registrations take their lat and long from
     * it.
     */
    private void customLocation(double latitude, double longitude) {
        CustomLocation place = new CustomLocation();
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setLocationName("Somewhere, Norway");
        place.setTimezone("Europe/Oslo");
        CountryCodeProvider.saveLocation(app, place);
    }

    /**
     * Latest form fields StubServer recorded for "tok", the token the registration test saved.
     */
    private Map<String, String> registration() {
        return StubServer.registrations().get("tok");
    }

    /** Runs one update holding the permit as its caller must; returns the registration requests it made. */
    private int update(Semaphore permit) {
        long before = registerRequests();
        // The permit is taken before the update and released by it, so one available permit again
        // marks the end of this update.
        permit.acquireUninterruptibly();
        AuroraDataSync.updateNotifications(app, false);
        TestApp.waitFor("the permit back", () -> permit.availablePermits() == 1);
        return (int) (registerRequests() - before);
    }

    private static long registerRequests() {
        return StubServer.requests().stream().filter(r -> r.endsWith(REGISTER)).count();
    }

    /**
     * Future.get throws checked exceptions; wrapping them in AssertionError lets this be called
     * inside a waitFor lambda.
     */
    private WorkInfo.State state(String name) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
