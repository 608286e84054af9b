/*
 * Robolectric tests of state that outlives a run of the app. They cover preferences that are
 * backed up to serialized files in the cache directory and restored after a wipe, the launch
 * counter that decides the single review prompt, geocoding that falls back to the server when the
 * platform geocoder fails, and the format of the app's user id. The shared TestApp helpers launch
 * activities, poll for background work and read private fields by reflection. The stub server logs
 * every request so that tests can count them.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.models.CustomGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.aurora.sync.AppLifecycleHelper;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.PreferencesBackup;
import app.aurora.sync.StatsPrefsName;
import app.aurora.sync.UserIdentity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest extends TestApp {

    /**
     * Milliseconds in one day, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = TestApp.app();

    @Test
    public void wipedPreferencesComeBackFromTheBackupMadeOnResume() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("high_kp_value", "5").commit();
        AppLifecycleHelper.saveToken(app, "tok");
        String user = UserIdentity.getOrCreateAppUserId(app);
        // Taking the main screen through pause, stop and destroy triggers a fetch and the backups.
        // The wait requires all three backup files to deserialize, because a file that is still
        // being written fails to read.
        TestApp.launchMain().pause().stop().destroy();
        TestApp.waitFor("the fetch and the backups", () -> (long) TestApp.get(AuroraDataSync.class, "lastFetchTime") != 0
                && backup("default") != null && backup("MainActivity") != null && backup("UserIdentity") != null);

        // Clearing these named files and the default preferences simulates a data wipe. The next
        // create of MainActivity must bring back the Kp setting, the push token and the user id
        // from the backup files.
        for (String name : new String[] {"MainActivity", "UserIdentity", "AppExplanation", "BackgroundPermission", "ImageInvalidation", StatsPrefsName.NAME}) {
            app.getSharedPreferences(name, 0).edit().clear().commit();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("high_kp_value", ""));
        assertEquals("tok", AppLifecycleHelper.getPushId(app));
        assertEquals(user, UserIdentity.getOrCreateAppUserId(app));
    }

    @Test
    public void aRestoreKeepsThePlainTypesOnlyAndDropsKeysAbsentFromTheBackup() {
        SharedPreferences prefs = app.getSharedPreferences("Probe", 0);
        // Stores one value of each preference type, including a string set, so the restore can be
        // checked type by type.
        prefs.edit().putBoolean("b", true).putFloat("f", 1.5f).putInt("i", 7).putLong("l", 8L).putString("s", "x")
                .putStringSet("set", Set.of("a")).commit();
        PreferencesBackup.backupPreferencesFile(app, "Probe");
        TestApp.waitFor("the backup", () -> backup("Probe") != null);
        // The file is cleared and then gets a key that the backup lacks. The expected map shows
        // that the restore drops that key and the string set, and keeps the boolean, float, int,
        // long and string.
        prefs.edit().clear().putString("extra", "y").commit();
        PreferencesBackup.restorePreferences(app, "Probe");
        assertEquals(Map.of("b", true, "f", 1.5f, "i", 7, "l", 8L, "s", "x"), prefs.getAll());
    }

    @Test
    public void theReviewIsAskedForOnceAfterFiveLaunchesAndFourDays() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        long start = System.currentTimeMillis();
        // A first create sets launch_count to 1 and records the first-launch time as at least the
        // start of the test.
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(1, rater.getLong("launch_count", 0));
        assertTrue(rater.getLong("date_firstlaunch", 0) >= start);

        // A count of 10 alone does not trigger the prompt, because fewer than four days have
        // passed since the first launch.
        rater.edit().putLong("launch_count", 10).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(rater.getBoolean("dontshowagain", false));

        // The first launch is set to four days and one minute ago. With the count at 3, the next
        // create makes it 4, which is still short of five. The create after that makes it 5, and
        // with both conditions met dontshowagain is set.
        rater.edit().putLong("launch_count", 3).putLong("date_firstlaunch", start - 4 * DAY - 60000).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(rater.getBoolean("dontshowagain", false));
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(5, rater.getLong("launch_count", 0));
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void geocodingFallsBackToTheServerAndTheUserIdKeepsItsForm() throws Exception {
        CustomGeocoder geocoder = new CustomGeocoder(app);
        Geocoder platform = TestApp.get(geocoder, "geocoder");
        // Robolectric's platform geocoder never answers a search by name (15 s timeout): let it fail at once
        Field service = Geocoder.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(platform, null);
        // With the platform geocoder failing, the name search goes to the server and returns one
        // match at latitude 69.6492.
        List<Address> byName = geocoder.getFromLocationName("Tromsø", 3);
        assertEquals(1, byName.size());
        assertEquals(69.6492, byName.get(0).getLatitude(), 1e-6);
        assertEquals("Abisko", geocoder.getFromLocation(68.35, 18.83, 3).get(0).getLocality());
        assertTrue(geocoder.getFromLocationName("Nowhere at all", 3).isEmpty());
        // The server was asked three times: two name searches and one reverse lookup. An unknown
        // name comes back as an empty list, not null.
        assertEquals(3, geocodeRequests());

        Address known = new Address(Locale.US);
        known.setLocality("Kiruna");
        // Once the platform geocoder answers the reverse lookup, its result is used and the server
        // count stays at 3.
        shadowOf(platform).setFromLocation(List.of(known));
        assertEquals("Kiruna", geocoder.getFromLocation(67.85, 20.22, 3).get(0).getLocality());
        assertEquals(3, geocodeRequests());

        String id = UserIdentity.getOrCreateAppUserId(app);
        // The id is "MAFA-" followed by uppercase hex groups of 8-4-4-4-12. A second call returns
        // the same id, which shows the id is stored and not regenerated.
        assertTrue(id, id.matches("MAFA-[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        assertEquals(id, UserIdentity.getOrCreateAppUserId(app));
    }

    private static long geocodeRequests() {
        // Counts the logged requests whose text ends with the geocoding path.
        return StubServer.requests().stream().filter(r -> r.endsWith("/app-apis/data/g.php")).count();
    }

    /** The backup file's map once it is completely written, else null. */
    private Map<?, ?> backup(String name) {
        File file = new File(app.getCacheDir(), name + ".file");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Map<?, ?>) in.readObject();
        } catch (Exception notYet) {
            return null;
        }
    }
}
