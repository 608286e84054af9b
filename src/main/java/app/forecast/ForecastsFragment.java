/*
 * Shows forecast charts built from ForecastRepository data: current and recent KP bars, a KP line
 * over the coming hours, daily and outlook KP bars, probability and cloud-cover bars for one
 * location, and solar-wind speed, density, Bz and Bt lines. refreshCharts rebuilds every chart
 * from the repository on each call, with labels and colors derived per entry. It runs from
 * onActivityCreated and onResume, and from the two ListenerRegistry callbacks, which post it to
 * the UI thread. onCreateView binds the chart views and onDestroyView nulls them, so refreshCharts
 * does nothing between those calls. onActivityCreated must create timeFormat and dateKeyFormat
 * before the first refresh.
 */
package app.forecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ForecastProbability;
import com.evlalor.myauroraforecast.models.IntegerChartFormatter;
import com.evlalor.myauroraforecast.models.KPForecast;
import com.evlalor.myauroraforecast.models.SolarWindConditions;
import com.evlalor.myauroraforecast.models.SolarWindSpeed;
import com.evlalor.myauroraforecast.models.WeatherDay;
import com.evlalor.myauroraforecast.models.WeatherForecast;
import com.evlalor.myauroraforecastpro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;

/**
 * Registers itself with ListenerRegistry in onActivityCreated and removes itself in onDestroy, so
 * repository and location updates redraw the charts while the fragment exists.
 */
public class ForecastsFragment extends Fragment implements ListenerRegistry.Listener {
    /**
     * Host activity, set in the onAttach overloads and cleared in onDestroy. The callbacks do
     * nothing while it is null, and it supplies the 24-hour setting, the custom location and
     * startActivity.
     */
    private Activity activity;
    private View rootView;
    /**
     * Chart views are bound in onCreateView and set back to null in onDestroyView. refreshCharts
     * returns early if any one of them is null.
     */
    private HorizontalBarChart hourChart;
    private HorizontalBarChart probabilityChart;
    private HorizontalBarChart cloudChart;
    private LineChart hoursChart;
    private LineChart windSpeedChart;
    private LineChart windDensityChart;
    private LineChart windBzChart;
    private LineChart windBtChart;
    private BarChart daysChart;
    private BarChart outlookChart;
    private TextView probabilitySubtitle;
    /**
     * Label lists are rebuilt on every refresh and passed to the chart data as x values. The label
     * at index k names the entry whose x is k.
     */
    private ArrayList<String> hourChartLabels;
    private ArrayList<String> windSpeedLabels;
    private ArrayList<String> windBzLabels;
    private ArrayList<String> hoursChartLabels;
    private ArrayList<String> probabilityLabels;
    private ArrayList<String> cloudLabels;
    /**
     * Data lists are fetched again from ForecastRepository on every refresh. A null result skips
     * that chart's section.
     */
    private ArrayList<KPForecast> recentKpForecasts;
    private ArrayList<KPForecast> hoursKpForecasts;
    private ArrayList<ForecastProbability> probabilities;
    /**
     * After a matching day is found, refreshCharts replaces this with a new empty list. The chosen
     * day is kept only in a local variable.
     */
    private ArrayList<WeatherDay> weatherDays;
    private ArrayList<SolarWindSpeed> solarWindSpeeds;
    private ArrayList<SolarWindConditions> solarWindConditions;
    private ArrayList<KPForecast> dailyKpForecasts;
    private ArrayList<String> daysChartLabels;
    private ArrayList<String> outlookChartLabels;
    /**
     * Set in onActivityCreated. The hours and days sections of refreshCharts declare their own
     * local dayFormat, which hides this field there.
     */
    private SimpleDateFormat dayFormat;
    /**
     * Set in onActivityCreated to "HH:mm" or "ha" to follow the device's 24-hour setting. The
     * cloud labels use it, and the chart sections that declare a local timeFormat bypass it.
     */
    private DateFormat timeFormat;
    /**
     * "yyyy-MM-dd" key compared against WeatherDay.getDateString(). refreshCharts resets its time
     * zone before every use.
     */
    private SimpleDateFormat dateKeyFormat;

    /**
     * Inner class used as the value formatter on the probability bars.
     */
    public class PercentFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // The cast truncates toward zero, so 37.8 is shown as "37%".
            return ((int)value) + "%";
        }
    }

    /**
     * Non-static so it can call the fragment's getString. That call needs the fragment to be
     * attached while the chart draws its values.
     */
    public class CloudCoverFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // The thresholds test the unrounded value. So 10.0 gives "10% (great)", 18.5 gives
            // "18% (good)", 25.5 gives just "25%", and 30 gives "30%".
            return ((int)value) + "%" + (value <= 10 ? " (" + getString(R.string.great) + ")" : value <= 25 ? " (" + getString(R.string.good) + ")" : "");
        }
    }

    /**
     * Maps cloud cover to one of five colors in bands of 20. For example, 55 fails the 80 and 60
     * tests and takes the ">= 40" color, and anything under 20 takes the last one.
     */
    private static int cloudColor(double cloudCover){
        if (cloudCover >= 80){
            return Color.parseColor("#FFFFFF");
        }else if (cloudCover >= 60){
            return Color.parseColor("#d8d8d8");
        }else if (cloudCover >= 40){
            return Color.parseColor("#939393");
        }else if (cloudCover >= 20){
            return Color.parseColor("#535353");
        }else{
            return Color.parseColor("#444444");
        }
    }

    /**
     * Three bands are used: below 3, from 3 up to but not including 4, and 4 or more in red. For
     * example, 3.0 takes the middle color and 4.0 is red.
     */
    private static int kpColor(double KP){
        if (KP < 3){
            return Color.parseColor("#31B863");
        }else if (KP < 4){
            return Color.parseColor("#FFF15E");
        }else{
            return Color.RED;
        }
    }

    /**
     * Styles the daily KP chart after its data is set. The left axis is hidden, but its range is
     * still fixed to 0..9, touch is off, and at most 7 x values are visible at once.
     */
    private void styleDaysChart(BarChart chart){
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setEnabled(true);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setContentDescription("");
        chart.setDescription("");
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setTextColor(Color.WHITE);

        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setAxisMaxValue(9f);
        chart.getAxisLeft().setTextColor(Color.WHITE);

        // This is View.setEnabled, so the chart view itself is disabled.
        chart.setEnabled(false);
        chart.setVisibleXRangeMaximum(7);
    }

    /**
     * Same settings as styleDaysChart except for the visible range. Up to 14 x values are shown at
     * once, which covers the days beyond the first week.
     */
    private void styleOutlookChart(BarChart chart){
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setEnabled(true);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setContentDescription("");
        chart.setDescription("");
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setTextColor(Color.WHITE);

        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setAxisMaxValue(9f);
        chart.getAxisLeft().setTextColor(Color.WHITE);

        chart.setEnabled(false);
        chart.setVisibleXRangeMaximum(14);
    }

    /**
     * Styles the horizontal recent-KP chart after its data is set. Scaling and touch are off, the
     * value axis is fixed at 0..9, and no visible-range limit is set, so every bar shows.
     */
    private void styleHourChart(HorizontalBarChart chart){
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setEnabled(true);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setContentDescription("");
        chart.setDescription("");
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setTextColor(Color.WHITE);

        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setAxisMaxValue(9f);
        chart.getAxisLeft().setTextColor(Color.WHITE);

        chart.setEnabled(false);
    }

    /**
     * Styles the hourly KP line chart with no zoom, a hidden right axis and a fixed 0..9 left
     * axis. Touch is disabled here, and refreshCharts turns it back on afterwards so the window
     * can be dragged.
     */
    private void styleHoursChart(LineChart chart){

        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDragEnabled(true);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setSpaceBetweenLabels(4);
        // Skipping no labels means every hourly time or day label is drawn.
        xAxis.setLabelsToSkip(0);

        // Only 6 x values are visible at once, so the rest of the hours are reached by dragging.
        chart.setVisibleXRangeMaximum(6);

        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setAxisMaxValue(9f);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.setDescription("");

    }

    /**
     * Shared by the four solar-wind charts. It reads the chart's first dataset, so setData must
     * already have been called with at least one dataset, or this throws.
     */
    private void styleWindChart(LineChart chart){

        LineDataSet dataSet = (LineDataSet)chart.getLineData().getDataSets().get(0);
        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDragEnabled(false);
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setSpaceBetweenLabels(4);
        // Roughly four labels are drawn across the axis. For example, 120 points gives a skip of
        // 30, so every 31st label shows.
        xAxis.setLabelsToSkip(dataSet.getYVals().size() / 4);

        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        // The left axis is not pinned to zero, so its range follows the data, including negative
        // values.
        chart.getAxisLeft().setStartAtZero(false);
        chart.getAxisLeft().setDrawZeroLine(false);

        chart.setDescription("");
    }

    /**
     * Also used for the cloud chart. The value axis runs from 0 to 110, which fits values on a
     * 0..100 percent scale.
     */
    private void styleProbabilityChart(HorizontalBarChart chart){
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setEnabled(true);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setContentDescription("");
        chart.setDescription("");
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setTextColor(Color.WHITE);

        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setAxisMaxValue(110f);
        chart.getAxisLeft().setTextColor(Color.WHITE);

        chart.setEnabled(false);
    }

    /**
     * Uses 50 or more for red, 30 to under 50 for the middle color, and below 30 for the last. For
     * example, 30 takes the middle color and 29.9 takes the last.
     */
    private static int probabilityColor(double probability){
        if (probability >= 50){
            return Color.RED;
        }else if (probability >= 30){
            return Color.parseColor("#FFF15E");
        }else{
            return Color.parseColor("#31B863");
        }
    }

    /**
     * Draws a thin line with no point markers and no value text, for the dense solar-wind series.
     */
    private void styleWindLine(LineDataSet lineDataSet){
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(1.0f);
        lineDataSet.setDrawValues(false);
        lineDataSet.setColor(Color.parseColor("#31B863"));
    }

    /**
     * Rebuilds each chart section on its own. A null list from the repository leaves the hour,
     * hours, days, outlook and solar-wind charts as they were, but hides the probability and cloud
     * charts. The location checks near the end can hide those two charts again after they are
     * drawn.
     */
    private void refreshCharts(){
        // Any null view means the view hierarchy does not exist yet or has already been destroyed.
        if (hourChart == null || hoursChart == null || daysChart == null || windSpeedChart == null || windDensityChart == null || windBtChart == null || windBzChart == null || probabilityChart == null || cloudChart == null || outlookChart == null){
            return;
        }
        try{
            // The subtitle shows the custom location's name, or the default text when there is
            // none. Exceptions are only printed so that the charts below still refresh.
            if (CountryCodeProvider.getCustomLocation(activity) != null){
                probabilitySubtitle.setText(CountryCodeProvider.getCustomLocation(activity).getLocationName());
            }else{
                probabilitySubtitle.setText(R.string.probability_subtitle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        recentKpForecasts = ForecastRepository.getRecentKp();
        if (recentKpForecasts != null){

            // Builds one "now" label plus one label per recent forecast at 10-minute steps, then
            // reverses the list. For example, with 3 forecasts the labels become [30, 20, 10,
            // now].
            hourChartLabels = new ArrayList<>();
            hourChartLabels.add(getString(R.string.now));

            for (int i = 0; i < recentKpForecasts.size(); i++){
                hourChartLabels.add(String.format(getString(R.string.mins), (i+1)*10 + ""));
            }


            Collections.reverse(hourChartLabels);

            int colors[] = new int[recentKpForecasts.size() + 1];

            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

            // The current KP goes at x = size, which is the "now" label after the reverse. Recent
            // entry i goes at size - 1 - i. With 3 forecasts, entry 0 lands on x 2 ("10"), and
            // entry 2 on x 0 ("30").
            yVals.add(new BarEntry((float) ForecastRepository.getKpIndex(), recentKpForecasts.size()));
            // The colors follow the order of entries in yVals, not their x positions. Slot 0
            // belongs to the current KP and slot i+1 to recent entry i.
            colors[0] = kpColor(ForecastRepository.getKpIndex());
            for (int i = 0; i < recentKpForecasts.size(); i++){
                KPForecast kpForecast = recentKpForecasts.get(i);
                yVals.add(new BarEntry((float) kpForecast.getKpValue(), (recentKpForecasts.size() - i) - 1));
                int color = kpColor(kpForecast.getKpValue());
                colors[i+1] = color;
            }



            // create a dataset and give it a type
            BarDataSet set1 = new BarDataSet(yVals, "");
            set1.setColors(colors);
            set1.setValueTextColor(Color.WHITE);

            set1.setBarSpacePercent(5f);
            set1.setValueTextSize(12f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            BarData data = new BarData(hourChartLabels, dataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            hourChart.setData(data);
            // Styling comes after setData, because the styling applies to the loaded data.
            styleHourChart(hourChart);
            hourChart.setVisibility(View.VISIBLE);
            hourChart.notifyDataSetChanged(); // let the chart know it's data has changed
            hourChart.invalidate(); // refresh (better solution?)
        }
        probabilities = ForecastRepository.getProbabilities();
        if (probabilities != null){

            // Builds "now" plus size - 1 labels at 5-minute steps, then reverses them. For
            // example, with 4 probabilities the labels become [15, 10, 5, now].
            probabilityLabels = new ArrayList<>();
            probabilityLabels.add(getString(R.string.now));

            for (int i = 1; i < probabilities.size(); i++){
                probabilityLabels.add(String.format(getString(R.string.mins), (i)*5 + ""));
            }

            Collections.reverse(probabilityLabels);

            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

            // The current probability takes the highest x, size - 1. Entry i then takes size - 1 -
            // i, so with 4 probabilities entry 1 lands on x 2 and entry 3 on x 0.
            yVals.add(new BarEntry(ForecastRepository.getProbability(), (probabilities.size() - 1)));

            int colors[] = new int[ probabilities.size() + 1 ];
            colors[0] = probabilityColor(ForecastRepository.getProbability());

            // The first probability is replaced by the current one
            for (int i = 1; i < probabilities.size(); i++){
                ForecastProbability probability = probabilities.get(i);
                yVals.add(new BarEntry(probability.getProbability(), (probabilities.size() - i) - 1));
                // colors[i] matches yVals entry i, since entry 0 is the current value and entry i
                // is probabilities[i].
                colors[i] = probabilityColor(probability.getProbability());
            }



            // create a dataset and give it a type
            BarDataSet set1 = new BarDataSet(yVals, "");
            set1.setColors(colors);
            set1.setValueTextColor(Color.WHITE);

            set1.setBarSpacePercent(5f);
            set1.setValueTextSize(12f);
            set1.setValueFormatter(new PercentFormatter());

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            BarData data = new BarData(probabilityLabels, dataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            probabilityChart.setData(data);
            styleProbabilityChart(probabilityChart);
            probabilityChart.setVisibility(View.VISIBLE);
            probabilityChart.notifyDataSetChanged(); // let the chart know it's data has changed
            probabilityChart.invalidate(); // refresh (better solution?)

        }else{
            // INVISIBLE keeps the chart's space in the layout while hiding stale bars.
            probabilityChart.setVisibility(View.INVISIBLE);

        }

        // Uses the custom location's time zone when it has a non-empty ID, and the device default
        // otherwise. Both the date key and the current hour are taken in that zone.
        weatherDays = ForecastRepository.getWeatherDays();
        TimeZone tz = TimeZone.getDefault();
        try{
            CustomLocation location = CountryCodeProvider.getCustomLocation(activity);
            if (location != null){
                if (location.getTimezone() != null && location.getTimezone().length() > 0){
                    tz = TimeZone.getTimeZone(location.getTimezone());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The key must be formatted in the chosen zone so that "today" matches the location's
        // calendar date, not the device's.
        dateKeyFormat.setTimeZone(tz);
        WeatherDay weatherDay = null;
        // The hour is taken in the chosen zone. For example, 04:59 gives 4, so yesterday's key is
        // searched, and 05:00 gives 5, so today's is.
        int hour = Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY);
        boolean showingYesterday = false;
        // Until 4am the previous day's forecast is shown, falling back to today's
        if (hour <= 4){
            Calendar calendar = Calendar.getInstance(tz);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long prevDay = calendar.getTime().getTime();
            String key = dateKeyFormat.format(new Date(prevDay));
            showingYesterday = true;
            if (weatherDays != null) {
                for (WeatherDay weatherDay1 : weatherDays) {
                    if (key.equals(weatherDay1.getDateString())) {
                        weatherDay = weatherDay1;
                        break;
                    }
                }
            }
        }else{
            String key = dateKeyFormat.format(Calendar.getInstance(tz).getTime());
            if (weatherDays != null) {
                for (WeatherDay weatherDay1 : weatherDays) {
                    if (key.equals(weatherDay1.getDateString())) {
                        weatherDay = weatherDay1;
                        break;
                    }
                }
            }
        }

        // Falls back to today's entry when yesterday's was searched but not found. Null
        // weatherDays leaves weatherDay null, which hides the cloud chart.
        if (weatherDays != null && weatherDay == null && showingYesterday){
            String key = dateKeyFormat.format(Calendar.getInstance(tz).getTime());
            for (WeatherDay weatherDay1 : weatherDays){
                if (key.equals(weatherDay1.getDateString())){
                    weatherDay = weatherDay1;
                    break;
                }
            }
        }

        if (weatherDay != null){

            weatherDays = new ArrayList<>();

            cloudLabels = new ArrayList<>();

            // Keeps only the last 8 forecasts by removing from the front of the list that
            // getForecasts returns. For example, 10 forecasts lose their first 2.
            int max = 8;
            while (weatherDay.getForecasts().size() > max){
                weatherDay.getForecasts().remove(0);
            }

            int size = weatherDay.getForecasts().size();
            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
            int[] colors = new int[size];
            int i = 0;
            for (WeatherForecast weatherForecast : weatherDay.getForecasts()){
                cloudLabels.add(timeFormat.format(weatherForecast.getTime()));
                // The first forecast gets the highest x, and the labels are reversed to match.
                // With 3 forecasts, forecast 0 sits at x 2 under the reversed label list [t2, t1,
                // t0]. The value is truncated to an int, while the color uses the unrounded cover.
                yVals.add(new BarEntry((int)weatherForecast.getCloudCoverage(), (size - i) - 1));
                colors[i] = cloudColor(weatherForecast.getCloudCoverage());

                i = i + 1;
            }

            Collections.reverse(cloudLabels);

            // create a dataset and give it a type
            BarDataSet set1 = new BarDataSet(yVals, "");
            set1.setColors(colors);
            set1.setValueTextColor(Color.WHITE);


            set1.setBarSpacePercent(5f);
            set1.setValueTextSize(12f);
            set1.setValueFormatter(new CloudCoverFormatter());

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            BarData data = new BarData(cloudLabels, dataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            cloudChart.setData(data);
            // Reuses the probability styling so cloud percentages get the same 0..110 axis.
            styleProbabilityChart(cloudChart);
            cloudChart.setVisibility(View.VISIBLE);
            cloudChart.notifyDataSetChanged(); // let the chart know it's data has changed
            cloudChart.invalidate(); // refresh (better solution?)

        }else{
            cloudChart.setVisibility(View.INVISIBLE);

        }
        try{
            Location location = null;
            CustomLocation customLocation = CountryCodeProvider.getCustomLocation(activity);
            if (customLocation != null){
                // An empty provider name is enough here, because the Location only carries the
                // custom coordinates.
                location = new Location("");
                location.setLatitude(customLocation.getLatitude());
                location.setLongitude(customLocation.getLongitude());
            }else{
                location = CountryCodeProvider.getCurrentLocation();
            }
            // With neither a custom location nor a current location, both location-based charts
            // are hidden even if they were drawn above.
            if (location == null){
                probabilityChart.setVisibility(View.INVISIBLE);
                cloudChart.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        hoursKpForecasts = ForecastRepository.getHoursKp();
        if (hoursKpForecasts != null){
            hoursChartLabels = new ArrayList<>();

            // These locals hide the fields. Days use "E d", and times use "ha" on a 12-hour device
            // or "HH:mm" on a 24-hour one.
            DateFormat dayFormat = new SimpleDateFormat("E d", Locale.getDefault());
            DateFormat timeFormat = new SimpleDateFormat("ha", Locale.getDefault());

            boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
            if (is24){
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }

            ArrayList<Entry> yVals = new ArrayList<Entry>();
            String lastDay = "";
            // Label the first entry of each new day with the day, the others with the time
            for (int i = 0; i < hoursKpForecasts.size(); i++){
                KPForecast kpForecast = hoursKpForecasts.get(i);
                String day = dayFormat.format(kpForecast.getTime());
                // The first entry always gets a time, because lastDay starts empty. Later, the
                // first entry whose day differs from the previous one gets the day label instead,
                // for example when a run passes midnight.
                if (!lastDay.equals(day) && lastDay.length() > 0){
                    hoursChartLabels.add(day);
                }else {
                    hoursChartLabels.add(timeFormat.format(kpForecast.getTime()));
                }
                lastDay = day;
                // BarEntry is an Entry, so it serves as a line point with x equal to the index.
                yVals.add(new BarEntry((float) kpForecast.getKpValue(), i));
            }

            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals, "");
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);

            set1.setDrawFilled(false);
            set1.setDrawHorizontalHighlightIndicator(false);
            set1.setDrawVerticalHighlightIndicator(false);
            set1.setLineWidth(3f);
            set1.setDrawCubic(true);
            set1.setFillAlpha(100);
            // This later call turns the fill back on after the earlier setDrawFilled(false), so
            // the area under the line is filled.
            set1.setDrawFilled(true);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueTextSize(11f);
            set1.setFillColor(Color.parseColor("#31B863"));
            set1.setColor(Color.parseColor("#31B863"));


            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(hoursChartLabels, dataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            hoursChart.setData(data);
            // styleHoursChart disables touch, so it is enabled again here to allow dragging across
            // the 6-value window.
            styleHoursChart(hoursChart);
            hoursChart.setEnabled(true);
            hoursChart.setTouchEnabled(true);
            hoursChart.setVisibility(View.VISIBLE);
            hoursChart.notifyDataSetChanged(); // let the chart know it's data has changed
            hoursChart.invalidate(); // refresh (better solution?)

        }
        dailyKpForecasts = ForecastRepository.getDailyKp();
        if (dailyKpForecasts != null){
            daysChartLabels = new ArrayList<>();

            DateFormat dayFormat = new SimpleDateFormat("E d", Locale.getDefault());


            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
            // One color per day comes from kpColor. The outlook chart below reuses these colors by
            // index.
            int colors[] = new int[dailyKpForecasts.size()];
            for (int i = 0; i < dailyKpForecasts.size(); i++){
                KPForecast kpForecast = dailyKpForecasts.get(i);
                String day = dayFormat.format(kpForecast.getTime());
                daysChartLabels.add(day);
                yVals.add(new BarEntry((float) kpForecast.getKpValue(), i));
                colors[i] = kpColor(kpForecast.getKpValue());
            }


            // create a dataset and give it a type
            BarDataSet set1 = new BarDataSet(yVals, "");
            set1.setValueTextColor(Color.WHITE);
            set1.setValueTextSize(12f);

            set1.setColors(colors);
            set1.setBarSpacePercent(5f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            BarData data = new BarData(daysChartLabels, dataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            daysChart.setData(data);
            styleDaysChart(daysChart);
            daysChart.setVisibility(View.VISIBLE);
            daysChart.notifyDataSetChanged(); // let the chart know it's data has changed
            daysChart.invalidate(); // refresh (better solution?)

            // Days after the first week go to the outlook chart
            if (dailyKpForecasts.size() > 7){
                outlookChartLabels = new ArrayList<>();
                ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
                // Days from index 7 onward are copied to positions starting at 0, reusing their
                // colors and labels. For example, 10 days give 3 outlook bars for days 7, 8 and 9.
                // The days chart still holds all 10 days.
                int colors1[] = new int[dailyKpForecasts.size() - 7];
                for (int i = 7; i < dailyKpForecasts.size(); i++){
                    KPForecast kpForecast = dailyKpForecasts.get(i);
                    int position = i - 7;
                    yVals1.add(new BarEntry((float) kpForecast.getKpValue(), position));
                    colors1[position] = colors[i];
                    outlookChartLabels.add(daysChartLabels.get(i));
                }

                BarDataSet set2 = new BarDataSet(yVals1, "");
                set2.setValueTextColor(Color.WHITE);
                set2.setValueTextSize(12f);

                set2.setColors(colors1);
                set2.setBarSpacePercent(5f);
                set2.setValueFormatter(new IntegerChartFormatter());

                ArrayList<IBarDataSet> dataSets1 = new ArrayList<IBarDataSet>();
                dataSets1.add(set2); // add the datasets

                // create a data object with the datasets
                BarData data2 = new BarData(outlookChartLabels, dataSets1);
                data2.setValueTextColor(Color.WHITE);


                // set data
                outlookChart.setData(data2);
                styleOutlookChart(outlookChart);
                outlookChart.setVisibility(View.VISIBLE);
                outlookChart.notifyDataSetChanged(); // let the chart know it's data has changed
                outlookChart.invalidate(); // refresh (better solution?)

            }

        }
        solarWindSpeeds = ForecastRepository.getSolarWindSpeeds();
        if (solarWindSpeeds != null){
            // Speed and density are read from the same SolarWindSpeed list and share
            // windSpeedLabels. Each goes into its own chart as a single dataset.
            ArrayList<Entry> windYVals = new ArrayList<Entry>();
            ArrayList<Entry> densityYVals = new ArrayList<Entry>();

            boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
            SimpleDateFormat timeFormat;

            // This local format adds minutes ("h:mma") on 12-hour devices, unlike the hourly
            // labels.
            if (is24){
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }else{
                timeFormat = new SimpleDateFormat("h:mma", Locale.getDefault());
            }

            this.windSpeedLabels = new ArrayList<>();

            for (int i = 0; i < solarWindSpeeds.size(); i++){
                SolarWindSpeed solarWindSpeed = solarWindSpeeds.get(i);
                String time = timeFormat.format(solarWindSpeed.getTime());
                windSpeedLabels.add(time);
                windYVals.add(new BarEntry((float)solarWindSpeed.getWindSpeed(), i));
                densityYVals.add(new BarEntry((float)solarWindSpeed.getDensity(), i));
            }

            // create a dataset and give it a type
            LineDataSet windSpeedLineDataSet = new LineDataSet(windYVals, "");
            styleWindLine(windSpeedLineDataSet);

            LineDataSet densityDataSet = new LineDataSet(densityYVals, "");
            styleWindLine(densityDataSet);

            ArrayList<ILineDataSet> windDataSets = new ArrayList<ILineDataSet>();
            windDataSets.add(windSpeedLineDataSet); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(windSpeedLabels, windDataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            windSpeedChart.setData(data);
            // styleWindChart reads dataset 0 to size its label skip, so it must follow setData.
            styleWindChart(windSpeedChart);
            windSpeedChart.setVisibility(View.VISIBLE);
            windSpeedChart.notifyDataSetChanged(); // let the chart know it's data has changed
            windSpeedChart.invalidate(); // refresh (better solution?)

            ArrayList<ILineDataSet> densityDataSets = new ArrayList<ILineDataSet>();
            densityDataSets.add(densityDataSet); // add the datasets

            // create a data object with the datasets
            LineData data2 = new LineData(windSpeedLabels, densityDataSets);
            data2.setValueTextColor(Color.WHITE);


            // set data
            windDensityChart.setData(data2);
            styleWindChart(windDensityChart);
            windDensityChart.setVisibility(View.VISIBLE);
            windDensityChart.notifyDataSetChanged(); // let the chart know it's data has changed
            windDensityChart.invalidate(); // refresh (better solution?)
            // Both solar-wind views are disabled only after they are styled and drawn.
            windSpeedChart.setEnabled(false);
            windDensityChart.setEnabled(false);

        }
        solarWindConditions = ForecastRepository.getSolarWindConditions();
        if (solarWindConditions != null){
            // Bz and Bt come from the same SolarWindConditions list and share windBzLabels, and
            // each is shown in its own chart.
            ArrayList<Entry> windBzYVals = new ArrayList<Entry>();
            ArrayList<Entry> btYVals = new ArrayList<Entry>();
            this.windBzLabels = new ArrayList<>();

            boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
            SimpleDateFormat timeFormat;

            if (is24){
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }else{
                timeFormat = new SimpleDateFormat("h:mma", Locale.getDefault());
            }

            for (int i = 0; i < solarWindConditions.size(); i++){
                SolarWindConditions solarWind = solarWindConditions.get(i);
                String time = timeFormat.format(solarWind.getTime());
                windBzLabels.add(time);
                windBzYVals.add(new BarEntry((float)solarWind.getWindBz(), i));
                btYVals.add(new BarEntry((float)solarWind.getWindBt(), i));
            }

            // create a dataset and give it a type
            LineDataSet windBz = new LineDataSet(windBzYVals, "");
            styleWindLine(windBz);

            LineDataSet windBt = new LineDataSet(btYVals, "");
            styleWindLine(windBt);

            ArrayList<ILineDataSet> windDataSets = new ArrayList<ILineDataSet>();
            windDataSets.add(windBz); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(windBzLabels, windDataSets);
            data.setValueTextColor(Color.WHITE);


            // set data
            windBzChart.setData(data);
            // As with the speed chart, styling needs the data to be set first.
            styleWindChart(windBzChart);
            windBzChart.setVisibility(View.VISIBLE);
            windBzChart.invalidate(); // refresh (better solution?)

            ArrayList<ILineDataSet> btDataSets = new ArrayList<ILineDataSet>();
            btDataSets.add(windBt); // add the datasets

            // create a data object with the datasets
            LineData data2 = new LineData(windBzLabels, btDataSets);
            data2.setValueTextColor(Color.WHITE);


            // set data
            windBtChart.setData(data2);
            styleWindChart(windBtChart);
            windBtChart.setVisibility(View.VISIBLE);
            windBtChart.notifyDataSetChanged(); // let the chart know it's data has changed
            windBtChart.invalidate(); // refresh (better solution?)
        }

    }

    /**
     * Can be called off the UI thread, so the refresh is passed through runOnUiThread. Exceptions
     * are printed so that one failed refresh does not crash the app.
     */
    @Override
    public void onDataUpdated() {
        // A null activity means the fragment is detached or destroyed, so the update is dropped.
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        refreshCharts();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Handles location changes the same way as data updates, because the subtitle, time zone and
     * cloud and probability visibility depend on the location.
     */
    @Override
    public void onLocationUpdated() {
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        refreshCharts();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Registers the listener, creates the shared formats and then draws once. The formats must
     * exist before refreshCharts runs, because the cloud section uses timeFormat and
     * dateKeyFormat.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        ListenerRegistry.addListener(this);

        dayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());

        // This field format labels the cloud bars. Hours are shown without minutes on 12-hour
        // devices.
        if (android.text.format.DateFormat.is24HourFormat(activity)){
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }else{
            timeFormat = new SimpleDateFormat("ha", Locale.getDefault());
        }

        // A fixed locale keeps the key's digits and layout independent of the device language, so
        // it can match getDateString values.
        dateKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        refreshCharts();
    }

    /**
     * Keeps the host only when the context is an Activity. Otherwise the field stays unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /**
     * Adds the forecasts menu, whose info item is handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_forecasts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout and binds every chart view that refreshCharts checks for null. The views
     * exist from here until onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forecasts, container, false);
        hourChart = rootView.findViewById(R.id.hourChart);
        hoursChart = rootView.findViewById(R.id.hoursChart);
        daysChart = rootView.findViewById(R.id.daysChart);
        outlookChart = rootView.findViewById(R.id.outlookChart);
        windSpeedChart = rootView.findViewById(R.id.windSpeedChart);
        windDensityChart = rootView.findViewById(R.id.windDensityChart);
        windBzChart = rootView.findViewById(R.id.windBzChart);
        windBtChart = rootView.findViewById(R.id.windBtChart);
        probabilityChart = rootView.findViewById(R.id.probabilityChart);
        probabilitySubtitle = rootView.findViewById(R.id.probabilityForecastSubtitle);
        cloudChart = rootView.findViewById(R.id.cloudChart);
        return rootView;
    }

    /**
     * Clearing the activity makes any later callbacks do nothing. Unregistering stops
     * ListenerRegistry from holding on to the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
        ListenerRegistry.removeListener(this);
    }

    /**
     * Nulling the views makes refreshCharts return early until onCreateView binds new ones.
     */
    @Override
    public void onDestroyView() {
        rootView = null;
        hourChart = null;
        hoursChart = null;
        daysChart = null;
        outlookChart = null;
        windSpeedChart = null;
        windDensityChart = null;
        windBzChart = null;
        windBtChart = null;
        probabilityChart = null;
        probabilitySubtitle = null;
        cloudChart = null;
        super.onDestroyView();
    }

    /**
     * The info item opens a web page through an ACTION_VIEW intent. Failures such as having no app
     * to handle it are only printed. Every item, not just info, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info){
            try{
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.forecast-app.example/faqs/apps/overview.php?app=9"));
                activity.startActivity(browserIntent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Redraws on every resume, so data that changed while the fragment was in the background is
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshCharts();
    }

    /**
     * Assigns the activity only below API level M. The Context overload assigns it whenever the
     * context is an Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            this.activity = activity;
        }
    }
}
