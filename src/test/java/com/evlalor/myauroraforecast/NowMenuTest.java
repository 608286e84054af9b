/*
 * Drives MainActivity's toolbar menu under Robolectric. Share builds a chooser whose text depends
 * on the Kp index, the probability and the device or chosen place. Report viewing asks in a
 * dialog, posts to StubServer and falls back to the backup host. Settings opens SettingsActivity,
 * whose preferences must write the keys and defaults that SettingsPrefs reads. A listener counts
 * data and location callbacks, so a test can settle until the expected fetches land before it sets
 * ForecastRepository values that a late answer would otherwise overwrite.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.controllers.SettingsActivity;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ReportedViewing;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.SettingsPrefs;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NowMenuTest extends TestApp {

    /**
     * Counts both data and location callbacks from ListenerRegistry; settle compares against it.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void setUp() {
        // TestApp's @Before runs first and clears the listeners field, so each test starts with
        // only this counting listener.
        ListenerRegistry.addListener(new ListenerRegistry.Listener() {
            public void onDataUpdated() { fetches.incrementAndGet(); }
            public void onLocationUpdated() { fetches.incrementAndGet(); }
        });
    }

    /** Waits until n fetches have landed, so no answer still in flight overwrites the repository. */
    private void settle(int n) {
        TestApp.waitFor(n + " fetches", () -> fetches.get() >= n);
        TestApp.idle();
    }

    /**
     * Asserts the menu handled the item, then idles the main looper so the dialog or started
     * activity it causes can be inspected.
     */
    static void click(Activity a, int id) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(id, 0));
        TestApp.idle();
    }

    static CustomLocation place(String name, double lat, double lon) {
        CustomLocation c = new CustomLocation();
        c.setLocationName(name);
        c.setLatitude(lat);
        c.setLongitude(lon);
        c.setTimezone("UTC");
        return c;
    }

    /**
     * Clicks share and returns the started chooser, failing if the next started activity is not
     * ACTION_CHOOSER.
     */
    private static Intent share(MainActivity a) {
        click(a, R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /**
     * The shared text sits on the intent wrapped inside the chooser, not on the chooser itself.
     */
    private static String text(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks a button of the latest dialog and idles so the follow-up dialog appears.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestApp.idle();
    }

    @Test
    public void shareSendsTheForecastForTheSouthernDeviceFix() {
        // A southern-hemisphere device fix makes the wording Southern Lights.
        TestApp.deviceAt(-42.8821, 147.3272);
        MainActivity a = TestApp.launchMain().get();
        settle(2);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertFalse(menu.findItem(R.id.action_pro).isVisible());

        Intent chooser = share(a);
        double kp = ForecastRepository.getKpIndex();
        int probability = ForecastRepository.getProbability();
        assertTrue(probability >= 0);
        // Maps Kp to the chance word: 4 or more gives high, 3 or more gives medium, anything lower
        // gives low; for example Kp 3.5 gives medium.
        String chance = a.getString(kp >= 4 ? R.string.high : kp >= 3 ? R.string.medium : R.string.low);
        assertEquals("Share the Southern Lights forecast", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals(String.format(a.getString(R.string.share_location), probability, "Southern Lights", chance), text(chooser));
    }

    @Test
    public void shareWordingFollowsKpProbabilityAndTheChosenPlace() {
        CountryCodeProvider.saveLocation(TestApp.app(), place("Tromsø, Norway", 69.65, 18.96));
        MainActivity a = TestApp.launchMain().get();
        settle(2);
        // Set only after settle(2), so no fetch still in flight can replace these values before
        // share reads them.
        ForecastRepository.setKpIndex(4.0);
        ForecastRepository.setProbability(12);

        Intent chooser = share(a);
        assertEquals("Northern Lights", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        // With a chosen place, share_manual is used and names the place by the part before the
        // comma, "Tromsø".
        assertEquals(String.format(a.getString(R.string.share_manual), 12, "Northern Lights", "Tromsø", "high"), text(chooser));
        ForecastRepository.setKpIndex(3.0);
        assertTrue(text(share(a)).endsWith("The chance is medium right now."));
        // 3.0 gives medium and 2.99 gives low, so the threshold of 3 is inclusive.
        ForecastRepository.setKpIndex(2.99);
        assertTrue(text(share(a)).endsWith("The chance is low right now."));
        // A probability of -999, the value TestApp resets it to, switches to share_generic, which
        // carries only the chance word.
        ForecastRepository.setProbability(-999);
        assertEquals(String.format(a.getString(R.string.share_generic), "low"), text(share(a)));
    }

    @Test
    public void reportedViewingIsKeptByTheServerAndListedByTheNextFetch() {
        TestApp.deviceAt(69.6492, 18.9553);
        MainActivity a = TestApp.launchMain().get();
        settle(2);

        // With a device fix, the question uses the plain subtitle, and a positive answer posts the
        // fix's coordinates.
        click(a, R.id.reportViewing);
        assertEquals(a.getString(R.string.aurora_viewing_question_subtitle), message());
        answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor("the thanks", () -> message().equals(a.getString(R.string.aurora_viewing_added_subtitle)));
        List<Map<String, String>> kept = StubServer.viewings();
        assertEquals(1, kept.size());
        assertEquals("69.6492", kept.get(0).get("latitude"));
        assertEquals("18.9553", kept.get(0).get("longitude"));
        // c is "0" for a device fix; with a chosen place, the later test expects "1".
        assertEquals("0", kept.get(0).get("c"));

        // A new fetch is the third callback; the viewing it lists comes back from the server.
        AuroraDataSync.retryFetchAuroraData();
        settle(3);
        List<ReportedViewing> listed = ForecastRepository.getReportedViewings();
        assertEquals(1, listed.size());
        assertEquals(69.6492, listed.get(0).getLatitude(), 1e-4);
        assertEquals(18.9553, listed.get(0).getLongitude(), 1e-4);
    }

    @Test
    public void reportNeedsALocationAndFallsBackToTheBackupHost() {
        MainActivity a = TestApp.launchMain().get();
        settle(1);
        // With neither a device fix nor a chosen place, the report is refused before any dialog
        // question.
        click(a, R.id.reportViewing);
        assertEquals(a.getString(R.string.unable_to_add_viewing), message());

        CountryCodeProvider.saveLocation(a, place("Abisko, Sweden", 68.35, 18.83));
        StubServer.setHostMode("www.aurora-api.example", StubServer.Mode.DOWN);
        StubServer.setHostMode("www.aurora-api-backup.example", StubServer.Mode.DOWN);
        click(a, R.id.reportViewing);
        assertEquals(String.format(a.getString(R.string.aurora_viewing_question_subtitle_custom), "Abisko, Sweden"), message());
        // Both hosts are down, so the post fails on both, the no-internet message shows and the
        // server keeps nothing.
        answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor("the error", () -> message().equals(a.getString(R.string.unable_to_add_viewing_no_internet)));
        assertTrue(StubServer.viewings().isEmpty());

        // The main host stays down; only the backup is up.
        StubServer.setHostMode("www.aurora-api-backup.example", StubServer.Mode.UP);
        click(a, R.id.reportViewing);
        // A negative answer shows the removed message; the server's list stays empty until the
        // positive answer below.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.aurora_viewing_removed_subtitle), message());
        click(a, R.id.reportViewing);
        answer(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor("the thanks", () -> message().equals(a.getString(R.string.aurora_viewing_added_subtitle)));
        assertEquals(1, StubServer.viewings().size());
        assertEquals("1", StubServer.viewings().get(0).get("c"));
        assertEquals("68.35", StubServer.viewings().get(0).get("latitude"));
        assertTrue(StubServer.requests().contains("www.aurora-api-backup.example /app-apis/aurora/viewing.php"));
    }

    /**
     * Builds SettingsActivity from the given intent and returns the preference fragment held in
     * its R.id.settings container.
     */
    private static PreferenceFragmentCompat openSettings(Intent intent) {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void settingsFromTheNowMenuWriteWhatSettingsPrefsReads() {
        MainActivity a = TestApp.launchMain().get();
        click(a, R.id.settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceFragmentCompat screen = openSettings(intent);

        ((SwitchPreferenceCompat) screen.findPreference("show_tours")).performClick();
        assertFalse(SettingsPrefs.isShowToursEnabled(a));

        ((ListPreference) screen.findPreference("aurora_map_type")).performClick();
        TestApp.idle();
        // A ListPreference click opens its choices in a dialog fragment under this tag; position 1
        // is expected to store "satellite".
        DialogFragment picker = (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getListView().performItemClick(null, 1, 1);
        TestApp.idle();
        assertEquals("satellite", SettingsPrefs.getAuroraMapType(a));
    }

    /**
     * Reads each setting through its SettingsPrefs getter under its preference key; the TreeMap
     * gives a key order that does not depend on insertion.
     */
    private static Map<String, Object> settings() {
        Map<String, Object> m = new TreeMap<>();
        m.put("aurora_map_type", SettingsPrefs.getAuroraMapType(TestApp.app()));
        m.put("daily_forecast", SettingsPrefs.getDailyForecast(TestApp.app()));
        m.put("high_kp_value", SettingsPrefs.getHighKpValue(TestApp.app()));
        m.put("next_hour", SettingsPrefs.isNextHourEnabled(TestApp.app()));
        m.put("next_night", SettingsPrefs.isNextNightEnabled(TestApp.app()));
        m.put("not_in_summer", SettingsPrefs.isNotInSummer(TestApp.app()));
        m.put("notification_sound", SettingsPrefs.getNotificationSound(TestApp.app()));
        m.put("notification_sounds", SettingsPrefs.isNotificationSoundsEnabled(TestApp.app()));
        m.put("notification_vibrate", SettingsPrefs.isVibrateEnabled(TestApp.app()));
        m.put("show_tours", SettingsPrefs.isShowToursEnabled(TestApp.app()));
        m.put("unit_of_measure", SettingsPrefs.getUnitOfMeasure(TestApp.app()));
        return m;
    }

    @Test
    public void settingsScreenHoldsExactlyTheKeysWithTheSameDefaults() {
        // Opening the screen stores its defaults; the getter values must not change, and the
        // stored keys must be exactly these eleven.
        Map<String, Object> before = settings();
        openSettings(new Intent(TestApp.app(), SettingsActivity.class));
        assertEquals(before, settings());
        assertEquals(before.keySet(), new TreeMap<>(android.preference.PreferenceManager.getDefaultSharedPreferences(TestApp.app()).getAll()).keySet());
    }
}
