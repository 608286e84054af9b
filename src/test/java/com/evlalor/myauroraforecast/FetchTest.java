/*
 * Robolectric tests of data fetching and of notifying listeners. Fetches are driven through
 * AuroraDataSync's timers, and the tests check failover to the backup host, version rules that
 * show the update-required dialog once or only flag an update, and trimming of the hourly Kp list.
 * A separate test checks that ListenerRegistry calls each distinct listener once, even when an
 * earlier listener throws. The stub server controls host modes and version maps, and its request
 * log is counted.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.models.KPForecast;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FetchTest extends TestApp {

    /**
     * The exact request record the stub server logs for the backup host's data endpoint.
     */
    private static final String BACKUP_DATA = "www.aurora-api-backup.example /app-apis/aurora/get-data-v2.php";

    @Before
    public void setUp() {
        // The flag is static, so it is reset to keep one test's update state out of the next.
        TestApp.set(AuroraDataSync.class, "updateRecommended", false);
    }

    @Test
    public void aFailingPrimaryGoesToTheBackupAndAnOutdatedAppIsToldOnce() {
        // The primary host is down and the minimum version is set to 101. The first fetch must use
        // the backup and show the update dialog exactly once.
        StubServer.setHostMode("www.aurora-api.example", StubServer.Mode.DOWN);
        StubServer.setMinimumVersion(101);
        ActivityController<MainActivity> main = TestApp.launchMain();
        TestApp.waitFor("the first fetch", () -> (long) TestApp.get(AuroraDataSync.class, "lastFetchTime") != 0);
        TestApp.idle();
        assertTrue(StubServer.requests().contains(BACKUP_DATA));
        assertTrue(AuroraDataSync.isUsingBackupHost());
        assertNotNull(ForecastRepository.getDailyKp());
        assertEquals(1, updateDialogs());

        // After the primary is switched to NO_MARKERS, the next fetch still goes to the backup,
        // which raises its request count to two, and no second update dialog appears.
        StubServer.setHostMode("www.aurora-api.example", StubServer.Mode.NO_MARKERS);
        fetch(main.get());
        assertEquals(2, StubServer.requests().stream().filter(BACKUP_DATA::equals).count());
        assertEquals(1, updateDialogs());
    }

    @Test
    public void theHighestApplicableVersionWinsAndStartedHoursAreDropped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Arguments alternate an SDK key and a version. In the mixed map, 150 sits under a lower
        // SDK key than 60.
        Map<String, Integer> mixed = versions("21", 50, "26", 150, "30", 60, "99", 500);
        StubServer.setVersions("minimumVersion", versions("21", 50, "99", 500));
        StubServer.setVersions("recommendedVersion", versions("21", 50, "99", 500));
        // With only 50 and 500 on offer, neither an update recommendation nor a dialog appears.
        fetch(main);
        assertFalse(AuroraDataSync.isUpdateRecommended());
        assertEquals(0, updateDialogs());

        // Gives the start of the current hour in Unix seconds, since integer division truncates.
        // For example, 7,250,000 ms gives 2, which gives 7200 s.
        long hour = System.currentTimeMillis() / 3600000 * 3600;
        List<KPForecast> hours = ForecastRepository.getHoursKp();
        assertEquals(hour, hours.get(0).getTime().getTime() / 1000);
        assertEquals(hour + 24 * 3600, hours.get(hours.size() - 1).getTime().getTime() / 1000);
        // The list runs from the current hour to 24 hours later, 25 entries in all, so hours that
        // started before the current one are dropped.
        assertEquals(25, hours.size());

        StubServer.setVersions("minimumVersion", versions("21", 1));
        // Using the mixed map as the recommended versions turns the recommendation on without a
        // dialog. Using it as the minimum versions then shows one dialog.
        StubServer.setVersions("recommendedVersion", mixed);
        fetch(main);
        assertTrue(AuroraDataSync.isUpdateRecommended());
        assertEquals(0, updateDialogs());

        StubServer.setVersions("minimumVersion", mixed);
        fetch(main);
        assertEquals(1, updateDialogs());
    }

    @Test
    public void everyListenerIsCalledOnceEvenWhenOneThrows() {
        // calls[0] counts data updates and calls[1] counts location updates.
        int[] calls = new int[2];
        ListenerRegistry.addListener(new ListenerRegistry.Listener() {
            public void onDataUpdated() { throw new IllegalStateException("data"); }
            public void onLocationUpdated() { throw new IllegalStateException("location"); }
        });
        ListenerRegistry.Listener counter = new ListenerRegistry.Listener() {
            public void onDataUpdated() { calls[0]++; }
            public void onLocationUpdated() { calls[1]++; }
        };
        ListenerRegistry.addListener(counter);
        // The same counter is added twice but is called only once per notification. The listener
        // that throws is added first, which shows its exception does not stop the counter from
        // being called.
        ListenerRegistry.addListener(counter);
        ListenerRegistry.notifyDataUpdated();
        assertArrayEquals(new int[] {1, 0}, calls);
        ListenerRegistry.notifyLocationUpdated();
        assertArrayEquals(new int[] {1, 1}, calls);
    }

    /** One fetch started as the timers start it; returns once its reply is fully applied. */
    private static void fetch(Activity host) {
        // Setting lastFetchTime to zero makes the timers fetch at once, and the wait then sees it
        // become non-zero when the reply is stored.
        TestApp.set(AuroraDataSync.class, "lastFetchTime", 0L);
        AuroraDataSync.startTimers(host);
        TestApp.waitFor("a fetch", () -> (long) TestApp.get(AuroraDataSync.class, "lastFetchTime") != 0);
        // Stopping the timers prevents a further fetch, and idling runs the UI work the reply
        // posted.
        AuroraDataSync.stopTimers();
        TestApp.idle();
    }

    private static long updateDialogs() {
        String text = TestApp.app().getString(R.string.update_required_text);
        // Counts shown AlertDialogs whose message is the update-required text. Shown dialogs build
        // up over a test, so the count is cumulative.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog
                && d.findViewById(android.R.id.message) instanceof TextView t && text.contentEquals(t.getText())).count();
    }

    private static Map<String, Integer> versions(Object... sdkAndVersion) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // Reads the arguments in key/value pairs. The LinkedHashMap keeps them in the order given,
        // and an odd number of arguments throws an index error.
        for (int i = 0; i < sdkAndVersion.length; i += 2) {
            m.put((String) sdkAndVersion[i], (Integer) sdkAndVersion[i + 1]);
        }
        return m;
    }
}
