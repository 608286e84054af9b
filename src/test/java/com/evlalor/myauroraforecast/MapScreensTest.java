/*
 * Robolectric tests of the two map screens against the stub server. For AuroraMapActivity they
 * check which overlays each bottom-navigation layer keeps, with their transparency, and when
 * aviation weather tiles are chosen. For BestLocationActivity they check markers, reported-viewing
 * polygons, a list ordered nearest first and the camera moves its rows trigger. They also check
 * that a report gone from the server leaves the map and that teardown unregisters the listener.
 * sendViewingFrom posts a report from a saved location, and private fields are read through
 * TestApp.get.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.ListView;

import com.evlalor.myauroraforecast.controllers.AuroraMapActivity;
import com.evlalor.myauroraforecast.controllers.BestLocationActivity;
import com.evlalor.myauroraforecast.models.BestLocation;
import com.evlalor.myauroraforecast.models.ReportedViewing;
import com.evlalor.myauroraforecastpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import adapters.BestLocationListAdapter;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest extends TestApp {

    private static void chooseLocation(double lat, double lon) {
        // Saves a place named "Here", built by NowMenuTest.place.
        CountryCodeProvider.saveLocation(TestApp.app(), NowMenuTest.place("Here", lat, lon));
    }

    private static GoogleMap map(Object activity) {
        // The one-element array lets the callback store the map. Idling runs the callback, and the
        // result stays null if it has not run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) TestApp.get(activity, "mapView")).getMapAsync(m -> map[0] = m);
        TestApp.idle();
        return map[0];
    }

    /** The fetch's listener call has decided the tile source once it recorded the radar path. */
    private static void decided(AuroraMapActivity a) {
        TestApp.waitFor("the tile decision", () -> !"".equals(TestApp.get(a, "lastRadarPath")));
    }

    private static float transparency(AuroraMapActivity a, String overlay) {
        return ((TileOverlay) TestApp.get(a, overlay)).getTransparency();
    }

    @Test
    public void layersGiveTheirOverlaysAndABlockedLongitudeUsesAviationTiles() {
        // With this longitude the fetch reports two blocked longitude ranges, and the screen
        // chooses aviation tiles.
        chooseLocation(71.2906, -156.7886);
        AuroraMapActivity a = Robolectric.buildActivity(AuroraMapActivity.class).setup().get();
        decided(a);
        assertEquals(2, ForecastRepository.getBlockedLongitudes().size());
        assertTrue(TestApp.<Boolean>get(a, "useAviationWeather"));

        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        // The clouds layer drops the aurora overlay and shows infrared fully opaque. "Both" shows
        // aurora at 0.30 and infrared at 0.4, and the aurora layer alone uses 0.35 with infrared
        // dropped.
        nav.setSelectedItemId(R.id.layer_clouds);
        TestApp.idle();
        assertNull(TestApp.get(a, "auroraOverlay"));
        assertEquals(0.0f, transparency(a, "infraredOverlay"), 1e-6);
        nav.setSelectedItemId(R.id.layer_both);
        TestApp.idle();
        assertEquals(0.30f, transparency(a, "auroraOverlay"), 1e-6);
        assertEquals(0.4f, transparency(a, "infraredOverlay"), 1e-6);
        nav.setSelectedItemId(R.id.layer_aurora);
        TestApp.idle();
        assertEquals(0.35f, transparency(a, "auroraOverlay"), 1e-6);
        assertNull(TestApp.get(a, "infraredOverlay"));
    }

    @Test
    public void unknownLocationUsesAviationTilesAndOneOutsideTheRangesDoesNot() {
        // With no saved location, aviation tiles are used.
        AuroraMapActivity nowhere = Robolectric.buildActivity(AuroraMapActivity.class).setup().get();
        decided(nowhere);
        assertTrue(TestApp.<Boolean>get(nowhere, "useAviationWeather"));

        chooseLocation(69.6492, 18.9553);
        AuroraMapActivity tromso = Robolectric.buildActivity(AuroraMapActivity.class).setup().get();
        // Read straight after setup, without waiting for the fetch's decision.
        assertFalse(TestApp.<Boolean>get(tromso, "useAviationWeather"));
    }

    private static void sendViewingFrom(double lat, double lon) {
        chooseLocation(lat, lon);
        // The report is sent from the location just saved; a true result means it was accepted.
        assertTrue(AuroraDataSync.sendViewingReport(TestApp.app(), false));
    }

    @Test
    public void bestLocationsShowMarkersAreasAndANearestFirstListThatZoomsTheMap() {
        // The report comes from near Abisko, and the list is viewed from Tromsø: five best
        // locations plus that one viewing make six items.
        sendViewingFrom(68.3495, 18.8312);
        chooseLocation(69.6492, 18.9553);
        BestLocationActivity a = Robolectric.buildActivity(BestLocationActivity.class).setup().get();
        BestLocationListAdapter adapter = TestApp.get(a, "adapter");
        TestApp.waitFor("the list", () -> adapter.getItems().size() == 6);

        Map<String, Marker> best = TestApp.get(a, "bestLocationMarkers");
        Map<String, Polygon> areas = TestApp.get(a, "reportedViewingPolygons");
        assertEquals(5, best.size());
        assertEquals(1, TestApp.<Map<String, Marker>>get(a, "reportedViewingMarkers").size());
        // The polygon corners are the report point ±0.5° of latitude and ±1° of longitude, e.g.
        // 68.3495 - 0.5 = 67.8495 and 18.8312 + 1 = 19.8312.
        assertEquals(List.of(new LatLng(67.8495, 17.8312), new LatLng(67.8495, 19.8312), new LatLng(68.8495, 19.8312), new LatLng(68.8495, 17.8312)),
                areas.values().iterator().next().getPoints());
        for (BestLocation b : ForecastRepository.getBestLocations()) {
            assertEquals(new LatLng(b.getLatitude(), b.getLongitude()), best.get(b.getUniqueID()).getPosition());
        }

        List<Object> items = adapter.getItems();
        float last = 0;
        int viewingRow = -1;
        // Distances from here() must never decrease down the list; the loop also records which row
        // is the viewing.
        for (int i = 0; i < items.size(); i++) {
            Location l = new Location("");
            Object item = items.get(i);
            boolean viewing = item instanceof ReportedViewing;
            l.setLatitude(viewing ? ((ReportedViewing) item).getLatitude() : ((BestLocation) item).getLatitude());
            l.setLongitude(viewing ? ((ReportedViewing) item).getLongitude() : ((BestLocation) item).getLongitude());
            float d = l.distanceTo(here());
            assertTrue(d >= last);
            last = d;
            viewingRow = viewing ? i : viewingRow;
        }

        ListView list = a.findViewById(R.id.listView);
        // Row 0 moves the camera to 69.6492, 18.9553 at zoom 7, and the viewing's row centres on
        // the report at zoom 10.
        list.performItemClick(null, 0, 0);
        TestApp.idle();
        assertCamera(map(a), 69.6492, 18.9553, 7);
        list.performItemClick(null, viewingRow, viewingRow);
        TestApp.idle();
        assertCamera(map(a), 68.3495, 18.8312, 10);
    }

    private static void assertCamera(GoogleMap map, double lat, double lon, float zoom) {
        // Target and zoom are compared exactly, with zero tolerance.
        assertEquals(new LatLng(lat, lon), map.getCameraPosition().target);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
    }

    private static Location here() {
        Location l = new Location("");
        l.setLatitude(69.6492);
        l.setLongitude(18.9553);
        return l;
    }

    @Test
    public void insideAReportedAreaTheMapCentresOnItAndAGoneReportLeavesTheMap() {
        // The report is sent from the saved location itself, so the screen opens framed on it at
        // zoom 10, and its marker has alpha 0.
        sendViewingFrom(69.6492, 18.9553);
        ActivityController<BestLocationActivity> screen = Robolectric.buildActivity(BestLocationActivity.class).setup();
        BestLocationActivity a = screen.get();
        Map<String, Marker> viewings = TestApp.get(a, "reportedViewingMarkers");
        TestApp.waitFor("the framing", () -> map(a).getCameraPosition().zoom == 10);
        assertEquals(new LatLng(69.6492, 18.9553), map(a).getCameraPosition().target);
        assertEquals(0f, viewings.values().iterator().next().getAlpha(), 0);

        // Resetting the stub and fetching again drops the report, which empties the markers and
        // polygons and leaves the five best locations in the list.
        StubServer.reset();
        AuroraDataSync.retryFetchAuroraData();
        TestApp.waitFor("the report to go", () -> viewings.isEmpty());
        assertTrue(TestApp.<Map<String, Polygon>>get(a, "reportedViewingPolygons").isEmpty());
        assertEquals(5, TestApp.<BestLocationListAdapter>get(a, "adapter").getItems().size());

        // After teardown, the activity must no longer be in ListenerRegistry's listeners.
        screen.pause().stop().destroy();
        assertFalse(TestApp.<List<?>>get(ListenerRegistry.class, "listeners").contains(a));
    }
}
