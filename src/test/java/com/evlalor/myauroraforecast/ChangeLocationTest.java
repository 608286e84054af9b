/*
 * Robolectric tests of the change-location screen: searching a place by name, long-pressing the
 * map, saving with Done, and how outages of the geocoding and time-zone hosts are handled. Helpers
 * open the screen with its fetch timer held off, type and submit a search, call the map's
 * long-click listener directly, and read the activity's private location and marker by reflection.
 * Tests switch stub-server hosts down and up part way through and check the logged requests. The
 * first test also follows the saved place back into the main screen's Now tab.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evlalor.myauroraforecast.controllers.ChangeLocationActivity;
import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationTest extends TestApp {

    private static ChangeLocationActivity open(Intent intent) {
        TestApp.set(AuroraDataSync.class, "lastFetchTime", System.currentTimeMillis()); // the screen's timer fetches nothing
        ChangeLocationActivity a = Robolectric.buildActivity(ChangeLocationActivity.class, intent).setup().get();
        // Running the posted main-looper work lets the screen settle before the test acts on it.
        TestApp.idle();
        return a;
    }

    private static void search(ChangeLocationActivity a, String text) {
        PlacesAutocompleteTextView field = a.findViewById(R.id.places_autocomplete);
        field.setText(text);
        // Sending IME_ACTION_SEARCH has the same effect as pressing the keyboard's search key on
        // the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void longPress(ChangeLocationActivity a, double latitude, double longitude) {
        // A one-element array lets the callback hand the map back, because a lambda can only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestApp.idle();
        // The listener is read from the map's private field and called with the point directly, in
        // place of a touch gesture.
        GoogleMap.OnMapLongClickListener listener = TestApp.get(map[0], "mapLongClickListener");
        listener.onMapLongClick(new LatLng(latitude, longitude));
        TestApp.idle();
    }

    private static CustomLocation location(ChangeLocationActivity a) {
        return TestApp.get(a, "location");
    }

    private static String markerTitle(ChangeLocationActivity a) {
        Marker marker = TestApp.get(a, "marker");
        // Returns null when no marker has been placed yet, so the waits can poll safely before the
        // first lookup ends.
        return marker == null ? null : marker.getTitle();
    }

    private static void done(ChangeLocationActivity a) {
        // Clicks the Done menu item; idling lets the save and close work it posts run.
        shadowOf(a).clickMenuItem(R.id.action_done);
        TestApp.idle();
    }

    @Test
    public void searchedPlaceIsSavedWithItsTimeZoneAndTheNowTabRefreshesForIt() {
        ActivityController<MainActivity> main = TestApp.launchMain();
        TestApp.waitFor("the first fetch", () -> ForecastRepository.getDailyKp() != null);
        View now = TestApp.page(main.get(), 0).getView();
        TextView subtitle = now.findViewById(R.id.subtitle);
        // Details on the Now tab opens a dialog whose neutral button starts the change-location
        // screen. Main is paused, as it would be when covered, and the intent it started is used
        // to open that screen.
        now.findViewById(R.id.details).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        main.pause();
        ChangeLocationActivity change = open(shadowOf(main.get()).getNextStartedActivity());

        search(change, "Akureyri");
        TestApp.waitFor("the geocoded place", () -> "Akureyri".equals(markerTitle(change)));
        assertEquals(65.6885, location(change).getLatitude(), 1e-6);
        // Each logged request is recorded as the host, a space, and then the path.
        assertTrue(StubServer.requests().contains("www.northlight.example /app-apis/data/g.php"));
        done(change);
        TestApp.waitFor("the screen to close", change::isFinishing);

        CustomLocation saved = CountryCodeProvider.getCustomLocation(change);
        assertEquals("Akureyri", saved.getLocationName());
        assertEquals(-18.1262, saved.getLongitude(), 1e-6);
        assertEquals("Atlantic/Reykjavik", saved.getTimezone());
        // The time zone comes from a second host, separate from the one used for geocoding.
        assertTrue(StubServer.requests().contains("api.example /app-apis/data/t.php"));

        // Data fetches are counted before the resume so the later check proves the resume started
        // at least one new fetch.
        int fetches = (int) StubServer.requests().stream().filter(r -> r.endsWith("get-data-v2.php")).count();
        main.resume();
        TestApp.waitFor("the Now tab for Akureyri", () -> subtitle.getText().toString().contains("Akureyri"));
        assertTrue(StubServer.requests().stream().filter(r -> r.endsWith("get-data-v2.php")).count() > fetches);
        // The probability must be within 1 of the stub's value for Akureyri's latitude at the
        // current Kp.
        assertEquals(StubServer.probability(65.6885, ForecastRepository.getKpIndex()), ForecastRepository.getProbability(), 1);
        assertTrue(subtitle.getText().toString().startsWith(ForecastRepository.getProbability() + "% chance"));
    }

    @Test
    public void longPressNamesThePointByReverseGeocoding() {
        ChangeLocationActivity change = open(null);
        longPress(change, 68.36, 18.80);
        // The marker shows the loading text until the reverse lookup answers.
        assertEquals(change.getString(R.string.loading), markerTitle(change));
        TestApp.waitFor("the point's name", () -> "Abisko".equals(markerTitle(change)));
        assertEquals("Abisko", ((TextView) change.findViewById(R.id.places_autocomplete)).getText().toString());
        assertEquals("Abisko", location(change).getLocationName());
        assertEquals(68.36, location(change).getLatitude(), 1e-9);
    }

    @Test
    public void failedLookupsAndTimeZonesAreHandled() {
        ChangeLocationActivity change = open(null);
        // An unknown name shows the download-failed dialog and leaves the location null.
        search(change, "Atlantis");
        TestApp.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(change.getString(R.string.unable_to_download_location), message.getText().toString());
        assertNull(location(change));

        // A point in the open Pacific has no place name, so the marker takes the generic title.
        longPress(change, 0.5, -140.0);
        TestApp.waitFor("the generic name", () -> change.getString(R.string.the_set_location).equals(markerTitle(change)));

        // With the geocoding host down, the generic name is used for the location's name as well
        // as for the marker.
        StubServer.setHostMode("www.northlight.example", StubServer.Mode.DOWN);
        longPress(change, 64.15, -21.94);
        TestApp.waitFor("the generic name after the failed lookup", () -> change.getString(R.string.the_set_location).equals(markerTitle(change)));
        assertEquals(change.getString(R.string.the_set_location), location(change).getLocationName());

        // With only the time-zone host down, Kiruna is still saved and the screen still closes,
        // with a null time zone.
        StubServer.setHostMode("api.example", StubServer.Mode.DOWN);
        StubServer.setHostMode("www.northlight.example", StubServer.Mode.UP);
        longPress(change, 67.86, 20.23);
        TestApp.waitFor("the pressed place", () -> "Kiruna".equals(markerTitle(change)));
        done(change);
        TestApp.waitFor("the screen to close without a time zone", change::isFinishing);
        CustomLocation saved = CountryCodeProvider.getCustomLocation(change);
        assertEquals("Kiruna", saved.getLocationName());
        assertNull(saved.getTimezone());

        // With no saved location and nothing picked, Done just closes the screen and saves
        // nothing.
        CountryCodeProvider.saveLocation(change, null);
        ChangeLocationActivity nothing = open(null);
        done(nothing);
        assertTrue(nothing.isFinishing());
        assertNull(CountryCodeProvider.getCustomLocation(nothing));
    }
}
