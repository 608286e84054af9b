package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecastpro.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.aurora.sync.ForecastRepository;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestApp.setUp();
    }

    @After
    public void tearDown() {
        TestApp.tearDown();
    }

    @Test
    public void opensWithItsTabsAndTheFirstFetchFillsTheRepository() {
        ActivityController<MainActivity> controller = TestApp.launchMain();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());

        TestApp.waitFor("the first fetch", () -> ForecastRepository.getDailyKp() != null);
        assertEquals(StubServer.currentKp(System.currentTimeMillis() / 1000), ForecastRepository.getCurrentKp(), 0.05);
        assertEquals(14, ForecastRepository.getDailyKp().size());
        assertNotNull(ForecastRepository.getBestLocations());
        TextView kp = controller.get().findViewById(R.id.title);
        TestApp.waitFor("the Kp line", () -> kp.getText().toString().startsWith("Kp index "));

        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("show_tours", false).commit();
        controller.pause().resume();
        assertEquals(4, tabs.getTabCount());
        assertTrue(StubServer.requests().contains("www.aurora-api.example /app-apis/aurora/get-data-v2.php"));
    }
}
