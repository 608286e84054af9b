/*
 * Holds the results of the last forecast fetch in static fields, each with its own setter and
 * getter and no lock across them. A reader taking several values in a row can get some from one
 * fetch and some from the next.
 */
package app.aurora.sync;

import com.evlalor.myauroraforecast.models.BestLocation;
import com.evlalor.myauroraforecast.models.BlockedLongitudes;
import com.evlalor.myauroraforecast.models.ForecastProbability;
import com.evlalor.myauroraforecast.models.KPForecast;
import com.evlalor.myauroraforecast.models.ReportedViewing;
import com.evlalor.myauroraforecast.models.SolarWindConditions;
import com.evlalor.myauroraforecast.models.SolarWindSpeed;
import com.evlalor.myauroraforecast.models.WeatherDay;

import java.util.ArrayList;

/**
 * Static state of the last fetch. AuroraDataSync sets it from its callback thread and the screens
 * read it. Numbers are -999 and lists null until the first fetch sets them.
 */
public class ForecastRepository {

    /**
     * Every field is volatile, so a value written on the fetch thread is seen by the screens
     * reading on the main thread.
     */
    private static volatile double kpIndex = -999;
    private static volatile int probability = -999;
    /**
     * Setters store the list reference they are given, not a copy, so changing a list after
     * handing it in also changes what readers get.
     */
    private static volatile ArrayList<ForecastProbability> probabilities;
    private static volatile ArrayList<KPForecast> recentKp;
    /**
     * Filled through setHourlyForecasts; several setters are named differently from their getters,
     * for example setMinutelyForecasts fills getRecentKp.
     */
    private static volatile ArrayList<KPForecast> hoursKp;
    private static volatile ArrayList<KPForecast> dailyKp;
    private static volatile ArrayList<SolarWindSpeed> solarWindSpeeds;
    private static volatile ArrayList<SolarWindConditions> solarWindConditions;
    private static volatile ArrayList<BestLocation> bestLocations;
    private static volatile ArrayList<ReportedViewing> reportedViewings;
    private static volatile ArrayList<BlockedLongitudes> blockedLongitudes;
    private static volatile ArrayList<WeatherDay> weatherDays;
    /**
     * Starts at 0 until a fetch sets it; ForecastImagesFragment switches to its static image path
     * when this is 2.
     */
    private static volatile int tileServer;
    /**
     * Reads false before any fetch sets it.
     */
    private static volatile boolean noaaLow;
    /**
     * These two strings start empty, not null, so callers can concatenate them before the first
     * fetch.
     */
    private static volatile String radarPath = "";
    private static volatile String lastMapUpdate = "";
    private static volatile ListenerRegistry.Listener callback;

    public static void setKpIndex(double kp) {
        kpIndex = kp;
    }

    public static double getKpIndex() {
        return kpIndex;
    }

    public static void setProbability(int value) {
        probability = value;
    }

    public static int getProbability() {
        return probability;
    }

    public static void setForecastProbabilities(ArrayList<ForecastProbability> list) {
        probabilities = list;
    }

    public static ArrayList<ForecastProbability> getProbabilities() {
        return probabilities;
    }

    /**
     * Stored as the recent KP list that getRecentKp returns.
     */
    public static void setMinutelyForecasts(ArrayList<KPForecast> list) {
        recentKp = list;
    }

    public static ArrayList<KPForecast> getRecentKp() {
        return recentKp;
    }

    /**
     * Read back through getHoursKp.
     */
    public static void setHourlyForecasts(ArrayList<KPForecast> list) {
        hoursKp = list;
    }

    public static ArrayList<KPForecast> getHoursKp() {
        return hoursKp;
    }

    /**
     * Read back through getDailyKp.
     */
    public static void setDailyForecasts(ArrayList<KPForecast> list) {
        dailyKp = list;
    }

    public static ArrayList<KPForecast> getDailyKp() {
        return dailyKp;
    }

    public static void setSolarWindSpeeds(ArrayList<SolarWindSpeed> list) {
        solarWindSpeeds = list;
    }

    public static ArrayList<SolarWindSpeed> getSolarWindSpeeds() {
        return solarWindSpeeds;
    }

    public static void setSolarWindConditions(ArrayList<SolarWindConditions> list) {
        solarWindConditions = list;
    }

    public static ArrayList<SolarWindConditions> getSolarWindConditions() {
        return solarWindConditions;
    }

    public static void setBestLocations(ArrayList<BestLocation> list) {
        bestLocations = list;
    }

    public static ArrayList<BestLocation> getBestLocations() {
        return bestLocations;
    }

    public static void setReportedViewings(ArrayList<ReportedViewing> list) {
        reportedViewings = list;
    }

    public static ArrayList<ReportedViewing> getReportedViewings() {
        return reportedViewings;
    }

    public static void setBlockedLongitudes(ArrayList<BlockedLongitudes> list) {
        blockedLongitudes = list;
    }

    public static ArrayList<BlockedLongitudes> getBlockedLongitudes() {
        return blockedLongitudes;
    }

    public static void setWeatherDays(ArrayList<WeatherDay> list) {
        weatherDays = list;
    }

    public static ArrayList<WeatherDay> getWeatherDays() {
        return weatherDays;
    }

    /**
     * The number picks the image source; callers compare it to fixed values such as 2.
     */
    public static void setUseTileServer(int server) {
        tileServer = server;
    }

    public static int getTileServer() {
        return tileServer;
    }

    /**
     * Read back through isNoaaLow.
     */
    public static void setNoaaLowChance(boolean low) {
        noaaLow = low;
    }

    public static boolean isNoaaLow() {
        return noaaLow;
    }

    /**
     * The path that is appended to the radar tile host.
     */
    public static void setRadarPath(String path) {
        radarPath = path;
    }

    public static String getRadarPath() {
        return radarPath;
    }

    /**
     * Kept as the server sends it; nothing here parses it as a time.
     */
    public static void setLastMapUpdate(String time) {
        lastMapUpdate = time;
    }

    public static String getLastMapUpdate() {
        return lastMapUpdate;
    }

    public static void setCallback(ListenerRegistry.Listener listener) {
        callback = listener;
    }
}
