/*
 * Robolectric tests that launch the main activity and wait for the stub fetch to fill
 * ForecastRepository. They then check the bar and line charts on pager page 1 by reading each
 * chart's data, labels, colours and value formatter, not its pixels. The first test compares the
 * charts against the fetched repository data for a saved location. The second test overwrites the
 * repository with values placed at colour and text boundaries, then pauses and resumes the
 * activity so the charts are rebuilt from those values.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ForecastProbability;
import com.evlalor.myauroraforecast.models.KPForecast;
import com.evlalor.myauroraforecast.models.WeatherDay;
import com.evlalor.myauroraforecastpro.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.StatsPrefsName;

@RunWith(RobolectricTestRunner.class)
public class ForecastsTabTest extends TestApp {

    /**
     * The three bar colours the tests expect: GREEN and YELLOW are parsed from hex, and RED is the
     * platform constant.
     */
    private static final int GREEN = Color.parseColor("#31B863"), YELLOW = Color.parseColor("#FFF15E"), RED = Color.RED;

    /**
     * Null until the chart has been given data, which is why launch and the first test poll this
     * helper.
     */
    private static BarData bars(View tab, int id) {
        return ((BarChart) tab.findViewById(id)).getBarData();
    }

    /**
     * Each chart is read as holding a single data set, at index 0.
     */
    private static BarDataSet set(View tab, int id) {
        return (BarDataSet) bars(tab, id).getDataSetByIndex(0);
    }

    private static List<Float> values(BarDataSet set) {
        List<Float> values = new ArrayList<>();
        for (Entry e : set.getYVals()) values.add(e.getVal());
        return values;
    }

    /**
     * Runs the chart's own value formatter with only the value; the other arguments are passed as
     * null or 0.
     */
    private static String text(BarDataSet set, float value) {
        return set.getValueFormatter().getFormattedValue(value, null, 0, null);
    }

    /** Minutes since midnight of a wind chart's time label. */
    private static int minutes(String label) {
        try {
            // A label ending in "M" is an AM/PM time and is parsed with the 12-hour pattern; any
            // other label is parsed as 24-hour. Only the time of day is filled, so the difference
            // between two labels is their gap in minutes, and the caller's floorMod handles a wrap
            // past midnight.
            return (int) (new SimpleDateFormat(label.endsWith("M") ? "h:mma" : "HH:mm", Locale.getDefault()).parse(label).getTime() / 60000);
        } catch (ParseException e) {
            // A label matching neither pattern fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /**
     * One KPForecast per value, with Unix-second timestamps one day (86400 s) apart starting now.
     * For example, three values get times now, now+86400 and now+172800.
     */
    private static ArrayList<KPForecast> kp(double... values) {
        ArrayList<KPForecast> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            list.add(new KPForecast(json("kp", values[i], "time", System.currentTimeMillis() / 1000 + i * 86400L)));
        }
        return list;
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Arguments alternate key and value. With an odd count, kv[i + 1] runs past the end,
            // and the catch turns that into an AssertionError.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return o;
    }

    /**
     * Waits for the first fetch to fill the daily Kp list, then takes the fragment of pager page 1
     * and polls its days chart, because the charts are filled after the fetch.
     */
    private static View launch(ActivityController<MainActivity> main) {
        TestApp.waitFor("the first fetch", () -> ForecastRepository.getDailyKp() != null);
        View tab = TestApp.page(main.get(), 1).getView();
        TestApp.waitFor("the charts", () -> bars(tab, R.id.daysChart) != null);
        return tab;
    }

    @Test
    public void chartsShowTheFetchedForecast() {
        CustomLocation tromso = new CustomLocation();
        tromso.setLocationName("Tromsø");
        tromso.setLatitude(69.6492);
        tromso.setLongitude(18.9553);
        CountryCodeProvider.saveLocation(TestApp.app(), tromso);
        TestApp.set(StatsPrefsName.class, "changed", false); // saved before this start, so no refresh on resume
        View tab = launch(TestApp.launchMain());
        // The probability and cloud charts can fill later than the days chart, so they are polled
        // separately.
        TestApp.waitFor("the probability chart", () -> bars(tab, R.id.probabilityChart) != null && bars(tab, R.id.cloudChart) != null);

        List<KPForecast> daily = ForecastRepository.getDailyKp();
        // Fourteen daily bars. The outlook chart holds the last seven: its entry 0 is daily index
        // 7, and its x labels are the days chart's labels 7 to 13.
        assertEquals(14, set(tab, R.id.daysChart).getYVals().size());
        assertEquals((float) daily.get(3).getKpValue(), set(tab, R.id.daysChart).getYVals().get(3).getVal(), 1e-6);
        assertEquals(7, set(tab, R.id.outlookChart).getYVals().size());
        assertEquals((float) daily.get(7).getKpValue(), set(tab, R.id.outlookChart).getYVals().get(0).getVal(), 1e-6);
        assertEquals(bars(tab, R.id.daysChart).getXVals().subList(7, 14), bars(tab, R.id.outlookChart).getXVals());

        // The hour chart's first entry is the current Kp. Its x index equals the number of recent
        // Kp values, so it sits after all of them, under the "Now" label.
        Entry nowKp = set(tab, R.id.hourChart).getYVals().get(0);
        assertEquals((float) ForecastRepository.getKpIndex(), nowKp.getVal(), 1e-6);
        assertEquals(ForecastRepository.getRecentKp().size(), nowKp.getXIndex());
        assertEquals("Now", bars(tab, R.id.hourChart).getXVals().get(nowKp.getXIndex()));

        // The current probability is entry 0 but sits at the last x index, one less than the
        // length of the probability list.
        Entry nowChance = set(tab, R.id.probabilityChart).getYVals().get(0);
        assertEquals(ForecastRepository.getProbability(), nowChance.getVal(), 1e-6);
        assertEquals(ForecastRepository.getProbabilities().size() - 1, nowChance.getXIndex());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.probabilityChart).getVisibility());
        assertEquals(8, set(tab, R.id.cloudChart).getYVals().size());
        // Each wind chart has 24 labels, each 5 minutes after the previous one. floorMod by 1440
        // makes a step across midnight, such as 23:55 to 00:00, count as 5 instead of -1435.
        for (int id : new int[] {R.id.windSpeedChart, R.id.windBzChart}) {
            List<String> labels = ((LineChart) tab.findViewById(id)).getLineData().getXVals();
            assertEquals(24, labels.size());
            for (int i = 1; i < labels.size(); i++) {
                assertEquals(labels.toString(), 5, Math.floorMod(minutes(labels.get(i)) - minutes(labels.get(i - 1)), 1440));
            }
        }
    }

    @Test
    public void colourThresholdsAndValueTexts() {
        ActivityController<MainActivity> main = TestApp.launchMain();
        View tab = launch(main);
        // These nine values straddle the colour thresholds the assertions imply: green below 3,
        // yellow from 3 to below 4, red from 4. The outlook chart starts at index 7, so it gets
        // 5.67 (red) and 3.5 (yellow).
        ForecastRepository.setDailyForecasts(kp(2.99, 3, 3.99, 4, 1, 1, 1, 5.67, 3.5));
        // The hour chart gets the current 3.99 (yellow) plus the minutely values 4 (red) and 2.5
        // (green). The minutely values land at x indices 1 and 0, in reverse order, with "now" at
        // index 2.
        ForecastRepository.setKpIndex(3.99);
        ForecastRepository.setMinutelyForecasts(kp(4, 2.5));
        ForecastRepository.setProbability(50);
        ArrayList<ForecastProbability> chances = new ArrayList<>();
        // Expected chart values are 50, 49, 30, 29: the first list value, 99, is replaced by the
        // current probability of 50. The colours imply red from 50, yellow from 30 to 49 and green
        // below 30.
        for (int p : new int[] {99, 49, 30, 29}) chances.add(new ForecastProbability(json("probability", p, "time", 0)));
        ForecastRepository.setForecastProbabilities(chances);
        JSONArray clouds = new JSONArray();
        // The cloud chart keeps the last eight of these nine readings and truncates each one, e.g.
        // 79.9 shows as 79. The assertions below fix the shade bands and the "(great)"/"(good)"
        // suffixes.
        for (double c : new double[] {99, 80, 79.9, 60, 40, 39.9, 20, 19.9, 10.5}) clouds.put(json("time", 0, "clouds", c));
        // The date is written in the yyyy-MM-dd form so that the weather day falls on the current
        // day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        ForecastRepository.setWeatherDays(new ArrayList<>(List.of(new WeatherDay(json("date", today, "forecasts", clouds)))));
        // Pausing and resuming makes the tab redraw its charts from the values just stored.
        main.pause().resume();

        assertEquals(Arrays.asList(GREEN, YELLOW, YELLOW, RED, GREEN, GREEN, GREEN, RED, YELLOW), set(tab, R.id.daysChart).getColors());
        assertEquals(Arrays.asList(RED, YELLOW), set(tab, R.id.outlookChart).getColors());
        assertEquals("5", text(set(tab, R.id.outlookChart), 5.67f));
        assertEquals(Arrays.asList(YELLOW, RED, GREEN), set(tab, R.id.hourChart).getColors());
        assertEquals(Arrays.asList(2, 1, 0), set(tab, R.id.hourChart).getYVals().stream().map(Entry::getXIndex).collect(Collectors.toList()));

        BarDataSet chance = set(tab, R.id.probabilityChart);
        assertEquals(Arrays.asList(50f, 49f, 30f, 29f), values(chance));
        assertEquals(Arrays.asList(RED, YELLOW, YELLOW, GREEN), chance.getColors().subList(0, 4));
        assertEquals(Arrays.asList("15 mins", "10 mins", "5 mins", "Now"), bars(tab, R.id.probabilityChart).getXVals());
        // The percentage is truncated, so 49.9 reads as 49%.
        assertEquals("49%", text(chance, 49.9f));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.probabilityChart).getVisibility());

        BarDataSet cloud = set(tab, R.id.cloudChart);
        assertEquals(Arrays.asList(80f, 79f, 60f, 40f, 39f, 20f, 19f, 10f), values(cloud));
        assertEquals(7, cloud.getYVals().get(0).getXIndex());
        int white = Color.WHITE, light = Color.parseColor("#d8d8d8"), mid = Color.parseColor("#939393"),
                dark = Color.parseColor("#535353"), darkest = Color.parseColor("#444444");
        assertEquals(Arrays.asList(white, light, light, mid, dark, dark, darkest, darkest), cloud.getColors());
        // The suffix uses the unrounded value, so 10 is "great" but 10.5 is only "good", and above
        // 25 there is no suffix.
        assertEquals("10% (great)", text(cloud, 10f));
        assertEquals("10% (good)", text(cloud, 10.5f));
        assertEquals("25% (good)", text(cloud, 25f));
        assertEquals("25%", text(cloud, 25.5f));
    }
}
