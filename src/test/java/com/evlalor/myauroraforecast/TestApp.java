package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.controllers.NotificationSignalReceiver;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ConsentHelper;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.StatsPrefsName;
import app.forecast.NowFragment;
import stubs.server.StubServer;

/**
 * Base of the tests: before each test it starts the stand-in server and puts the app's static
 * state back to a fresh process; its helpers wait for work that lands on the main looper.
 */
public abstract class TestApp {

    /** The server runs, its state and the app's static state are fresh. */
    @Before
    public final void resetApp() {
        // A call of the last test still running would land in this one; one stuck for good is left.
        long end = System.currentTimeMillis() + 10000;
        while (!(noCallInFlight() && noCallInFlight()) && System.currentTimeMillis() < end) {
            idle();
        }
        StubServer.start();
        StubServer.reset();
        AuroraDataSync.stopTimers();
        set(AuroraDataSync.class, "lastFetchTime", 0L);
        set(AuroraDataSync.class, "updateDialogShown", false);
        set(AuroraDataSync.class, "useBackupHost", false);
        set(AuroraDataSync.class, "notifySemaphore", null);
        set(ListenerRegistry.class, "listeners", null);
        set(CountryCodeProvider.class, "lastLocation", null);
        set(CountryCodeProvider.class, "countryCode", null);
        set(StatsPrefsName.class, "changed", false);
        set(ConsentHelper.class, "consent", false);
        set(NotificationSignalReceiver.class, "lastReceiveTime", 0L);
        for (String flag : new String[] {"optionsMenuInvalidated", "cameraMoved", "noLocationKnown", "consentShown"}) {
            set(NowFragment.class, flag, false);
        }
        ForecastRepository.setKpIndex(-999);
        ForecastRepository.setProbability(-999);
        ForecastRepository.setForecastProbabilities(null);
        ForecastRepository.setMinutelyForecasts(null);
        ForecastRepository.setHourlyForecasts(null);
        ForecastRepository.setDailyForecasts(null);
        ForecastRepository.setSolarWindSpeeds(null);
        ForecastRepository.setSolarWindConditions(null);
        ForecastRepository.setBestLocations(null);
        ForecastRepository.setReportedViewings(null);
        ForecastRepository.setBlockedLongitudes(null);
        ForecastRepository.setWeatherDays(null);
        ForecastRepository.setUseTileServer(0);
        ForecastRepository.setNoaaLowChance(false);
        ForecastRepository.setRadarPath("");
        ForecastRepository.setLastMapUpdate("");
    }

    /** No timer of this test fires into the next one. */
    @After
    public final void stopTimers() {
        AuroraDataSync.stopTimers();
        idle();
    }

    /** OkHttp names its thread after the call while the call and its callback run. */
    private static boolean noCallInFlight() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http"));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Consent given, as after the consent screen. */
    public static void giveConsent() {
        ConsentHelper.setConsent(app(), true);
    }

    /** Location permission granted and the device's GPS knows where it is. */
    public static void deviceAt(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** MainActivity created, started and resumed, with consent given. */
    public static ActivityController<MainActivity> launchMain() {
        giveConsent();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The user's chosen place, as the change-location screen saves it. */
    public static void saveLocation(String name, double latitude, double longitude) {
        CustomLocation location = new CustomLocation();
        location.setLocationName(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        CountryCodeProvider.saveLocation(app(), location);
    }

    /** The pager's page at a position that the pager holds now. */
    public static Fragment page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 40 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void set(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String field) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
