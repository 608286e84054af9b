package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.evlalor.myauroraforecast.controllers.WebcamActivity;
import com.evlalor.myauroraforecastpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebcamTest.PostRecordingShadowWebView.class)
public class WebcamTest extends TestApp {

    /** Robolectric's ShadowWebView ignores postUrl; this one records it. */
    @Implements(WebView.class)
    public static class PostRecordingShadowWebView extends ShadowWebView {
        String url;
        String body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            this.body = new String(postData);
        }
    }

    private static final String PAGE = "northlight.example/faqs/aurora-webcams/index.php";
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static void units(String value) {
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putString("unit_of_measure", value).commit();
    }

    private static PostRecordingShadowWebView posted(WebcamActivity a) {
        return Shadow.extract(a.findViewById(R.id.webView));
    }

    @Test
    public void webcamsPostTheUnitsAndTheSavedLocation() {
        units("miles");
        CountryCodeProvider.saveLocation(TestApp.app(), NowMenuTest.place("Reykjavík, Iceland", 64.1466, -21.9426));
        WebcamActivity a = Robolectric.buildActivity(WebcamActivity.class).setup().get();
        assertEquals("https://www." + PAGE, posted(a).url);
        assertEquals("metric=1&latitude=64.1466&longitude=-21.9426", posted(a).body);
    }

    @Test
    public void automaticUnitsFollowTheLocaleAndAReturnPostsAgain() {
        Locale.setDefault(Locale.GERMANY);
        ActivityController<WebcamActivity> c = Robolectric.buildActivity(WebcamActivity.class).setup();
        assertEquals("metric=0", posted(c.get()).body);
        Locale.setDefault(Locale.UK);
        c.pause().resume();
        assertEquals("metric=1", posted(c.get()).body);
        units("kilometers");
        c.pause().resume();
        assertEquals("metric=0", posted(c.get()).body);
    }

    @Test
    public void withoutASavedPlaceTheFixIsSentToTheBackupHostWhenTheFetchUsesIt() {
        StubServer.setHostMode("www.aurora-api.example", StubServer.Mode.DOWN);
        TestApp.deviceAt(64.8378, -147.7164);
        TestApp.launchMain();
        // the scheduled fetch and the one for the fix both end on the backup host
        TestApp.waitFor("two fetches from the backup host", () -> StubServer.requests().stream()
                .filter(r -> r.startsWith("www.aurora-api-backup.example")).count() >= 2);
        assertTrue(AuroraDataSync.isUsingBackupHost());
        WebcamActivity a = Robolectric.buildActivity(WebcamActivity.class).setup().get();
        assertEquals("https://backup." + PAGE, posted(a).url);
        assertTrue(posted(a).body.endsWith("&latitude=64.8378&longitude=-147.7164"));
    }
}
