/*
 * Robolectric tests for the later pages of the main pager. They cover the image gallery and
 * forecast image lists, and the web page that replaces the gallery for locations inside a
 * latitude/longitude box. They also cover re-downloading images flagged in the "ImageInvalidation"
 * preferences, serializing an image without a bitmap, and the tour list chosen by country code.
 * mainAt launches the activity, waits until the first fetch has written the image flags, and then
 * turns the pager. The other helpers read private adapter or fragment fields through TestApp.get
 * and count image requests recorded by the stub server.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.models.ForecastImage;
import com.evlalor.myauroraforecast.models.Tour;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.StatsPrefsName;
import app.forecast.ForecastImagesFragment;
import app.forecast.GalleryFragment;
import app.forecast.TourFragment;
import app.forecast.WebViewFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageAndTourTabsTest extends TestApp {

    /** MainActivity after its first fetch (so the image flags are written), showing a page. */
    private static MainActivity mainAt(int page) {
        MainActivity main = TestApp.launchMain().get();
        // A true value under key "20" is taken as the sign that the fetch has written the flags.
        TestApp.waitFor("the image flags", () -> flags().getBoolean("20", false));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
        // The page switch is not animated, and idling runs the work it queued, so the selected
        // page and its neighbours exist before the caller uses them.
        TestApp.idle();
        return main;
    }

    private static SharedPreferences flags() {
        return TestApp.app().getSharedPreferences("ImageInvalidation", 0);
    }

    private static List<ForecastImage> images(Fragment f) {
        RecyclerView list = f.getView().findViewById(R.id.listView);
        // Reads the adapter's private "images" list.
        return TestApp.get(list.getAdapter(), "images");
    }

    private static boolean loaded(Fragment f) {
        // True only when every image has bitmap data; an empty list also counts as loaded, since
        // allMatch is true on no elements.
        return images(f).stream().allMatch(i -> i.getData() != null);
    }

    private static boolean showsImage(Fragment f) {
        RecyclerView.ViewHolder row = ((RecyclerView) f.getView().findViewById(R.id.listView)).findViewHolderForAdapterPosition(0);
        // False until row 0 has been bound. The cast requires the row's image view to hold a
        // BitmapDrawable.
        return row != null && ((BitmapDrawable) ((ImageView) row.itemView.findViewById(R.id.image)).getDrawable()).getBitmap() != null;
    }

    private static long imageRequests() {
        // The stub server records each request as "host path", so only calls to the image endpoint
        // are counted here.
        return StubServer.requests().stream().filter(r -> r.equals("www.forecastapps.example /app-apis/aurora/get-images.php")).count();
    }

    private static void place(String name, double latitude, double longitude) {
        TestApp.saveLocation(name, latitude, longitude);
        TestApp.set(StatsPrefsName.class, "changed", false); // saved before this start, so no refresh on resume
    }

    @Test
    public void galleryAndForecastImageTabsShowTheDownloadedImages() {
        // Selecting page 2 makes the pager also create its neighbour, page 3, so both image
        // fragments can be checked.
        MainActivity main = mainAt(2);
        Fragment gallery = page(main, 2), forecasts = page(main, 3);
        assertTrue(gallery instanceof GalleryFragment);
        assertTrue(forecasts instanceof ForecastImagesFragment);
        TestApp.waitFor("the images", () -> showsImage(gallery) && showsImage(forecasts));
        // At least one request per tab; the exact count is not pinned down here.
        assertTrue(imageRequests() >= 2);
        assertEquals(5, images(forecasts).get(0).getImageID());
        RecyclerView list = gallery.getView().findViewById(R.id.listView);
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals("The Sun today", title.getText().toString());
    }

    @Test
    public void cloudsTabInsideTheZoneLoadsTheCloudsPageForTheLocation() {
        place("Reykjavík, Iceland", 64.1466, -21.9426);
        MainActivity main = mainAt(2);
        WebView web = page(main, 2).getView().findViewById(R.id.webView);
        // The clouds page URL carries the saved latitude and longitude as query parameters.
        assertEquals("https://www.northlight.example/faqs/aurora-clouds/index.php?latitude=64.1466&longitude=-21.9426",
                shadowOf(web).getLastLoadedUrl());

        // Each row holds a latitude, a longitude, and 1 if the web page is expected. Together they
        // imply an inclusive box from latitude 62 to 68 and longitude -26 to -11, so 61.9, 68.1
        // and -10.9 fall outside.
        double[][] edges = {{62, -26, 1}, {68, -11, 1}, {61.9, -20, 0}, {64, -10.9, 0}, {68.1, -20, 0}};
        for (double[] edge : edges) {
            place("edge", edge[0], edge[1]);
            // A fresh activity is launched for each location, and the failure message names the
            // coordinates.
            Fragment second = page(mainAt(2), 2);
            assertEquals(edge[0] + "," + edge[1], edge[2] == 1, second instanceof WebViewFragment);
        }
    }

    @Test
    public void flaggedImagesAreDownloadedAgainAndCachedOnesAreNot() {
        // Selecting page 4 creates its neighbour, page 3, which holds the forecast images.
        Fragment first = page(mainAt(4), 3);
        TestApp.waitFor("the forecast images", () -> loaded(first));
        // After the first download, image 5 has no flag and four image requests have been made.
        assertFalse(flags().contains("5"));
        assertEquals(4, imageRequests());

        // Flagging image 6 makes the next launch fetch once more, five requests in total, and then
        // remove the "6" key. Flag "9" is true afterwards.
        flags().edit().putBoolean("6", true).commit();
        Fragment second = page(mainAt(4), 3);
        TestApp.waitFor("the images again", () -> loaded(second) && !flags().contains("6"));
        assertEquals(5, imageRequests());
        assertTrue(flags().getBoolean("9", false));
    }

    @Test
    public void anImageWithoutABitmapReadsBackFromItsSerializedForm() throws Exception {
        // An image with an ID but no bitmap survives a Java serialization round trip, keeping its
        // ID and reading back with null data.
        ForecastImage image = new ForecastImage();
        image.setImageID(7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(image);
        }
        ForecastImage read = (ForecastImage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(7, read.getImageID());
        assertNull(read.getData());
    }

    @Test
    public void aFlaggedImageWhoseDownloadFailsKeepsItsImageAndIsNotFetchedOverAndOver() {
        // Image 5's host is made unreachable and its flag set, then row 0 is rebound to trigger
        // its reload.
        Fragment page = page(mainAt(4), 3);
        TestApp.waitFor("the forecast images", () -> loaded(page) && showsImage(page));
        Bitmap shown = images(page).get(0).getData();
        StubServer.setHostMode("www.forecastapps.example", StubServer.Mode.DOWN);
        flags().edit().putBoolean("5", true).commit();
        long before = imageRequests();
        ((RecyclerView) page.getView().findViewById(R.id.listView)).getAdapter().notifyItemChanged(0);
        // A fixed three seconds of wall time passes, so repeated retries would show up in the
        // request count.
        long end = System.currentTimeMillis() + 3000;
        TestApp.waitFor("three seconds", () -> System.currentTimeMillis() > end);
        // At most one new request is made; the same bitmap object stays shown, and the flag stays
        // set.
        assertTrue(imageRequests() - before <= 1);
        assertSame(shown, images(page).get(0).getData());
        assertTrue(showsImage(page));
        assertTrue(flags().getBoolean("5", false));
    }

    @Test
    public void countryCodePicksTheToursAndTheButtonsStopAtTheEnds() {
        TestApp.set(CountryCodeProvider.class, "countryCode", "SE"); // as the platform geocoder would answer
        // Page 4 is the tours page, and the country code set above picks the Swedish list.
        View tours = page(mainAt(4), 4).getView();
        TextView title = tours.findViewById(R.id.tourTitle);
        View previous = tours.findViewById(R.id.left), next = tours.findViewById(R.id.right);
        assertEquals("Aurora Tours in Abisko, Sweden", title.getText().toString());
        // On the first tour the previous button is hidden. Three clicks forward reach the last
        // tour, which hides the next button, and three clicks back return to the first tour.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        next.performClick();
        assertEquals("Aurora Safari Camps in Tromsø", title.getText().toString());
        assertEquals(View.VISIBLE, previous.getVisibility());
        next.performClick();
        next.performClick();
        assertEquals("Spectacular Aurora Hunt in Norway", title.getText().toString());
        assertEquals(View.INVISIBLE, next.getVisibility());
        previous.performClick();
        previous.performClick();
        previous.performClick();
        assertEquals("Aurora Tours in Abisko, Sweden", title.getText().toString());
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void eachCountryHasItsOwnList() {
        // Each row holds a country code, the first tour title, the second tour title and the list
        // size. The null code covers a location with no known country.
        String[][] expected = {{"IS", "Northern Lights Tours in Iceland", "Aurora Super Jeep Tour", "3"},
                {"CA", "Yukon Aurora Borealis Tour", "Northern Lights Tours in Iceland", "5"},
                {"NO", "Aurora Safari Camps in Tromsø", "Spectacular Aurora Hunt in Norway", "3"},
                {"FI", "Aurora Safari Camps in Tromsø", "Aurora Tours in Abisko, Sweden", "3"},
                {null, "Aurora Safari Camps in Tromsø", "Northern Lights Tours in Iceland", "5"}};
        for (String[] country : expected) {
            TestApp.set(CountryCodeProvider.class, "countryCode", country[0]);
            // A bare AppCompatActivity hosts TourFragment alone, with no MainActivity and no
            // fetch. commitNow creates the fragment's view before the assertions read it.
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            TourFragment fragment = new TourFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            List<Tour> tours = TestApp.get(fragment, "tours");
            assertEquals(country[1], ((TextView) fragment.getView().findViewById(R.id.tourTitle)).getText().toString());
            assertEquals(country[2], tours.get(1).getTourTitle());
            assertEquals(Integer.parseInt(country[3]), tours.size());
        }
    }
}
