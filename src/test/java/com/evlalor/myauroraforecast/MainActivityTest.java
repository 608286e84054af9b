/*
 * Robolectric tests of MainActivity against the stub server. They check the tab count, the
 * repository after the first fetch, that the "show_tours" setting removes a tab, and that teardown
 * unregisters the activity and destroys the map. They also check the Now tab's Kp title and
 * probability subtitle for a saved location and for the device location. Other tests check that a
 * place inside the zone turns the clouds tab into a web page and back, and that a notification
 * launch shows a dialog only when the probability is at least 9%.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;
import com.google.android.gms.maps.MapView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.forecast.GalleryFragment;
import app.forecast.WebViewFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestApp {

    private static void waitForProbability(MainActivity activity) {
        TextView subtitle = activity.findViewById(R.id.subtitle);
        // The >= 0 check keeps the wait going while the probability is still negative; after that,
        // the subtitle must show it as "N%".
        TestApp.waitFor("the probability line", () -> ForecastRepository.getProbability() >= 0
                && subtitle.getText().toString().contains(ForecastRepository.getProbability() + "%"));
    }

    @Test
    public void opensWithItsTabsAndTheFirstFetchFillsTheRepository() {
        ActivityController<MainActivity> controller = TestApp.launchMain();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());

        TestApp.waitFor("the first fetch", () -> ForecastRepository.getDailyKp() != null);
        // The stub's Kp for the current Unix second must match the repository within 0.05.
        assertEquals(StubServer.currentKp(System.currentTimeMillis() / 1000), ForecastRepository.getKpIndex(), 0.05);
        assertEquals(14, ForecastRepository.getDailyKp().size());
        assertNotNull(ForecastRepository.getBestLocations());
        // Requests are recorded as "host path".
        assertTrue(StubServer.requests().contains("www.aurora-api.example /app-apis/aurora/get-data-v2.php"));

        // Turning "show_tours" off and resuming drops the tab count from 5 to 4.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("show_tours", false).commit();
        controller.pause().resume();
        assertEquals(4, tabs.getTabCount());

        // The page 0 map view is taken before teardown. Afterwards, the activity must be gone from
        // ListenerRegistry's private list, and the map's "state" field must read "destroyed".
        MapView map = TestApp.page(controller.get(), 0).getView().findViewById(R.id.map);
        controller.pause().stop().destroy();
        assertFalse(TestApp.<List<?>>get(ListenerRegistry.class, "listeners").contains(controller.get()));
        assertEquals("destroyed", TestApp.get(map, "state"));
    }

    @Test
    public void nowTabShowsKpAndProbabilityForASavedLocation() {
        CustomLocation tromso = new CustomLocation();
        tromso.setLatitude(69.6492);
        tromso.setLongitude(18.9553);
        tromso.setLocationName("Tromsø, Norway");
        tromso.setTimezone("Europe/Oslo");
        CountryCodeProvider.saveLocation(TestApp.app(), tromso);

        MainActivity activity = TestApp.launchMain().get();
        waitForProbability(activity);
        TextView kp = activity.findViewById(R.id.title);
        // The title uses two decimals in the default locale, formatted here the same way.
        assertEquals(String.format(Locale.getDefault(), "Kp index %.2f", ForecastRepository.getKpIndex()), kp.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.subtitle)).getText().toString().contains("Tromsø"));
        // The probability must be within 2 points of what the stub computes for this latitude and
        // Kp.
        assertEquals(StubServer.probability(69.6492, ForecastRepository.getKpIndex()), ForecastRepository.getProbability(), 2);
    }

    @Test
    public void nowTabShowsTheProbabilityForTheDeviceLocation() {
        // No location is saved, only a device position, so both the current and the device
        // location must report it.
        TestApp.deviceAt(64.8378, -147.7164);
        MainActivity activity = TestApp.launchMain().get();
        waitForProbability(activity);
        assertEquals(64.8378, CountryCodeProvider.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(64.8378, CountryCodeProvider.getDeviceLocation(activity).getLatitude(), 1e-9);
        String subtitle = ((TextView) activity.findViewById(R.id.subtitle)).getText().toString();
        // Either wording is accepted; the subtitle is the failure message.
        assertTrue(subtitle, subtitle.contains("Northern Lights") || subtitle.contains("your location"));
    }

    @Test
    public void aPlaceInTheZoneShowsTheCloudsPageUnderTheCloudsTabAndBack() {
        // Oslo is outside the zone, so page 2 starts as the gallery.
        TestApp.deviceAt(59.9139, 10.7522);
        ActivityController<MainActivity> controller = TestApp.launchMain();
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        TestApp.waitFor("the first fetch", () -> ForecastRepository.getDailyKp() != null);
        // Showing page 1 makes the pager create page 2.
        pager.setCurrentItem(1, false);
        TestApp.idle();
        assertTrue(TestApp.page(activity, 2) instanceof GalleryFragment);

        // Each row holds a place name, latitude, longitude, the expected icon for tab 2 and the
        // expected fragment class. Ísafjörður is inside the zone, and Oslo switches back.
        Object[][] places = {{"Ísafjörður, Iceland", 66.0750, -23.1350, R.drawable.ic_clouds_white_24dp, WebViewFragment.class},
                {"Oslo, Norway", 59.9139, 10.7522, R.drawable.image_gallery, GalleryFragment.class}};
        for (Object[] place : places) {
            pager.setCurrentItem(1, false); // the pager holds page 2 while the zone changes
            TestApp.saveLocation((String) place[0], (double) place[1], (double) place[2]);
            // Resuming picks up the saved place, and the wait polls tab 2's icon resource until it
            // matches.
            controller.pause().resume();
            TestApp.waitFor("the tab of " + place[0], () -> shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId() == (int) place[3]);
            pager.setCurrentItem(2, false);
            TestApp.idle();
            // The class is compared exactly, so a subclass would fail.
            assertEquals(place[4], TestApp.page(activity, 2).getClass());
        }
        // The tab count stays at 5 whichever page type tab 2 holds.
        assertEquals(5, tabs.getTabCount());
    }

    @Test
    public void aNotificationLaunchShowsTheDialogOnlyFromNinePercent() {
        TestApp.deviceAt(69.6492, 18.9553);
        TestApp.giveConsent();
        // The WAS_NOTIFIED extra marks the launch as coming from a notification.
        Intent notified = new Intent(TestApp.app(), MainActivity.class).putExtra("WAS_NOTIFIED", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, notified).setup().get();
        TestApp.waitFor("the notification dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notifications_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("%"));
    }

    @Test
    public void aNotificationLaunchBelowNinePercentShowsNoDialog() {
        // The latitude moves 2 degrees south of 63 for each Kp unit, e.g. Kp 3 gives 57. The
        // assertion below confirms the probability is under 9.
        double latitude = 63 - 2 * StubServer.currentKp(System.currentTimeMillis() / 1000);
        TestApp.deviceAt(latitude, 18.9553);
        TestApp.giveConsent();
        Intent notified = new Intent(TestApp.app(), MainActivity.class).putExtra("WAS_NOTIFIED", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, notified).setup().get();
        waitForProbability(activity);
        assertTrue(ForecastRepository.getProbability() < 9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
