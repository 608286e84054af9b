/*
 * Checks the forecast image URLs that OvationActivity loads: opened from AuroraMapActivity's menu
 * it shows four images, and each URL follows the backup-host flag, ForecastRepository's
 * tile-server setting and the screen's density or size. urls clears the cache, builds the
 * activity, waits until every image has data and returns the URLs in order, so each call produces
 * fresh requests in StubServer's log.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evlalor.myauroraforecast.controllers.AuroraMapActivity;
import com.evlalor.myauroraforecast.controllers.OvationActivity;
import com.evlalor.myauroraforecast.models.ForecastImage;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ForecastRepository;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OvationTest extends TestApp {

    @Before
    public void setUp() {
        TestApp.set(AuroraDataSync.class, "lastFetchTime", System.currentTimeMillis()); // no fetch changes the host or source
    }

    private static List<String> urls(Intent intent) {
        // Cached files would satisfy the loads without a request, so the cache is emptied before
        // each build.
        for (File cached : TestApp.app().getCacheDir().listFiles()) cached.delete();
        OvationActivity ovation = Robolectric.buildActivity(OvationActivity.class, intent).setup().get();
        List<ForecastImage> images = TestApp.get(ovation, "images");
        TestApp.waitFor("the images", () -> images.stream().allMatch(i -> i.getData() != null));
        return images.stream().map(ForecastImage::getImageURL).collect(Collectors.toList());
    }

    @Test
    public void mapMenuOpensFourImagesFromTheServer() {
        TestApp.giveConsent();
        AuroraMapActivity map = Robolectric.buildActivity(AuroraMapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.ovation);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(OvationActivity.class.getName(), intent.getComponent().getClassName());

        List<String> urls = urls(intent);
        assertEquals(4, urls.size());
        for (int i = 0; i < 4; i++) {
            // Image ids run from 17 to 20 in order, all at size 1024x1 on the main image host.
            assertEquals("https://www.forecastapps.example/app-apis/aurora/get-images.php?id=" + (17 + i) + "&size=1024x1", urls.get(i));
        }
        assertEquals(4, StubServer.requests().stream().filter(r -> r.equals("www.forecastapps.example /app-apis/aurora/get-images.php")).count());
    }

    @Test
    public void imageUrlsFollowHostDataSourceAndScreen() {
        TestApp.set(AuroraDataSync.class, "useBackupHost", true);
        // With useBackupHost set, the same query goes to the mirror host.
        assertEquals("https://www.forecastapps-mirror.example/app-apis/aurora/get-images.php?id=17&size=1024x1", urls(null).get(0));
        assertTrue(StubServer.requests().contains("www.forecastapps-mirror.example /app-apis/aurora/get-images.php"));

        // A tile-server value of 2 switches to static image paths; index 3 is id 20.
        ForecastRepository.setUseTileServer(2);
        assertEquals("https://forecastapps-images.example/app-images/aurora/1024x1/20.jpg", urls(null).get(3));
        assertTrue(StubServer.requests().contains("forecastapps-images.example /app-images/aurora/1024x1/20.jpg"));

        // xxhdpi and large-mdpi both pick 1024x2, while xhdpi stays at 1024x1, so either high
        // density or a large screen selects the bigger size.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        assertEquals("https://forecastapps-images.example/app-images/aurora/1024x2/17.jpg", urls(null).get(0));
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertTrue(urls(null).get(0).contains("/1024x1/"));
        RuntimeEnvironment.setQualifiers("large-mdpi");
        assertTrue(urls(null).get(0).contains("/1024x2/"));
    }
}
