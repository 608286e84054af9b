/*
 * Downloads the aurora forecast bundle, unpacks it into ForecastRepository and notifies listeners.
 * It also pushes this device's notification registration to the server. startTimers stores the
 * context and runs a fetch every 60 s on its handler's thread. Each fetch tries the primary host,
 * falls through to the backup host on failure, and after a backup failure schedules a primary
 * retry 10 s later. Notification updates share the static notifySemaphore: a starter class takes
 * its single permit on a worker thread, and updateNotifications releases it when its request ends
 * or is skipped. appContext is set by startTimers, read by the fetch code and cast to Activity
 * when a retry is scheduled.
 */
package app.aurora.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.myauroraforecast.models.BestLocation;
import com.evlalor.myauroraforecast.models.BlockedLongitudes;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ForecastProbability;
import com.evlalor.myauroraforecast.models.KPForecast;
import com.evlalor.myauroraforecast.models.ReportedViewing;
import com.evlalor.myauroraforecast.models.SolarWindConditions;
import com.evlalor.myauroraforecast.models.SolarWindSpeed;
import com.evlalor.myauroraforecast.models.WeatherDay;
import com.evlalor.myauroraforecastpro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuroraDataSync {
    /**
     * Single-permit gate, created lazily by the starter classes. It is held from acquire in a
     * semaphore runner until updateNotifications finishes or skips its request, so only one
     * notification registration runs at a time.
     */
    static Semaphore notifySemaphore;

    /**
     * Repeating 60 s fetch timer created by startTimers. stopTimers cancels it and sets it back to
     * null.
     */
    private static Timer refreshTimer = null;
    /**
     * One-shot 10 s timer set after a backup-host failure. A successful fetch or stopTimers
     * cancels it.
     */
    private static Timer retryTimer = null;

    /**
     * Assigned only in startTimers, and only for a non-null argument. Fetches use it for
     * preferences, package info and dialogs, and cast it to Activity after a failure on the backup
     * host.
     */
    private static Context appContext = null;

    /**
     * Records the host of the latest fetch attempt, set when the request is built rather than when
     * it succeeds. isUsingBackupHost returns it.
     */
    private static boolean useBackupHost = false;
    /**
     * Set as soon as the update-required dialog is posted, so later fetches in the same process do
     * not post it again.
     */
    private static boolean updateDialogShown = false;

    /**
     * Wall-clock milliseconds of the last fetch whose body was fully parsed. startTimers uses it
     * to delay its first tick.
     */
    private static long lastFetchTime = 0;

    /**
     * Set to true when this build's versionCode is below the recommended version. Nothing in this
     * class sets it back to false.
     */
    private static boolean updateRecommended = false;

    /**
     * Entry point for the refresh timer. A scheduled fetch always starts on the primary host with
     * hasLocation false.
     */
    static void runScheduledFetch() {
        AuroraDataSync.fetchAuroraDataDefault();
    }

    /**
     * Posts a ViewingReportStarter to the main looper, which starts the semaphore-guarded chain
     * that ends in updateNotifications. Failures while posting are only logged.
     */
    public static void scheduleViewingReport(Context context, boolean backupHost) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new ViewingReportStarter(context, backupHost));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isUpdateRecommended() {
        return(updateRecommended);
    }

    /**
     * Asynchronous; results land in ForecastRepository and listeners are notified. A failed primary
     * request falls through to the backup at once. A failed backup request schedules a retry on
     * the primary after 10 s.
     */
    private static void fetchAuroraData(final boolean backupHost, final boolean hasLocation) {
        // The path and query format are the same on both hosts; only the host differs.
        String apiURL = (!backupHost) ? "https://www.aurora-api.example/app-apis/aurora/get-data-v2.php" : "https://www.aurora-api-backup.example/app-apis/aurora/get-data-v2.php";
        // Set before the request is sent, so a fetch that falls through to the backup leaves this
        // true even if the backup also fails.
        useBackupHost = backupHost;
        Location loc;
        String tz = "";
        // A saved custom location takes priority over the device location, and its stored timezone
        // is sent. Otherwise the device's default timezone ID is used.
        CustomLocation locCL = CountryCodeProvider.getCustomLocation(appContext);
        if(locCL != null) {
            loc = new Location("");
            loc.setLatitude(locCL.getLatitude());
            loc.setLongitude(locCL.getLongitude());
            tz = locCL.getTimezone();
        } else {
            loc = CountryCodeProvider.getCurrentLocation();
            try {
                tz = TimeZone.getDefault().getID();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A custom location without a timezone yields null. Replacing it with an empty string
        // keeps "null" out of the query.
        if (tz == null) {
            tz = "";
        }
        // Without any location the URL has no query at all. Locale.US keeps a dot as the decimal
        // separator, e.g. 64.8378, -147.7164 becomes "latitude=64.83780&longitude=-147.71640".
        if (loc != null) {
            apiURL = String.format(Locale.US, "%s?latitude=%.5f&longitude=%.5f&timezone=%s", apiURL, loc.getLatitude(), loc.getLongitude(), tz);
        }
        OkHttpClient client;
        // The backup client gets twice the timeouts of the primary client (12/20/20 s against
        // 6/10/10 s).
        if (!backupHost) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }

        // The request carries the app user ID and the send time in whole seconds since the epoch.
        String appUserId = UserIdentity.getOrCreateAppUserId(appContext);
        Request request = new Request.Builder()
                .url(apiURL)
                .header("User-Agent", "My Aurora Forecast Android")
                .header("App-User-ID", appUserId)
                .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        // Both callbacks run on an OkHttp worker thread, not the main thread, so UI work below is
        // posted back to a looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    // A primary failure goes straight to the backup host and keeps the same
                    // hasLocation, so the same listener is notified in the end.
                    if(!backupHost) {
                        fetchAuroraData(true, hasLocation);
                    } else {
                        // A backup failure sets up a retry only when appContext exists. The cast
                        // requires appContext to be an Activity.
                        if(appContext != null) {
                            Activity activity = (Activity) appContext;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Created inside runOnUiThread, so this Handler is bound
                                        // to the main looper. The TimerTask runs on the Timer's
                                        // own thread and posts back through it.
                                        Handler handler = new Handler();
                                        // Replaces any earlier retryTimer reference without
                                        // cancelling it.
                                        retryTimer = new Timer();
                                        TimerTask task = new TimerTask() {
                                            @Override
                                            public void run() {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The retry always starts on the primary host and
                                                            // recomputes hasLocation from the current device
                                                            // location.
                                                            retryFetchAuroraData();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        };
                                        retryTimer.schedule(task, 10000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full first; close() afterwards releases the connection. A
                // body cut short is a failed request.
                String resp = NetworkUtils.bodyOrFailure(this, call, response);
                if (resp == null) {
                    return;
                }
                try {
                    // An absent header defaults to an empty string and is skipped. A non-numeric
                    // value throws, is caught, and does not stop parsing; zero or negative values
                    // are ignored.
                    String serverTimestamp = response.header("Server-Timestamp", "");
                    if(serverTimestamp != null && serverTimestamp.length() > 0) {
                        long serverTimestampLong = Long.parseLong(serverTimestamp);
                        if(serverTimestampLong > 0) {
                            ServerClock.setServerTimestamp(serverTimestampLong);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The body string and the header are already read, so the response can be
                    // closed before the slower parsing below.
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the text between the two markers is parsed; 20 is the length of the start
                // marker. For example, "x<--STARTOFCONTENT-->{..}<--ENDOFCONTENT-->y" leaves
                // "{..}". A body missing either marker takes the failure path in the else branch.
                if(resp.contains("<--STARTOFCONTENT-->") && resp.contains("<--ENDOFCONTENT-->")) {
                    resp = resp.substring(resp.indexOf("<--STARTOFCONTENT-->") + 20);
                    resp = resp.substring(0, resp.indexOf("<--ENDOFCONTENT-->"));

                    try {
                        JSONObject jsonRoot = new JSONObject(resp);
                        // The integer versionCode of this install is compared against the server's
                        // minimum and recommended versions.
                        PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                        int versionCode = pInfo.versionCode;

                        // The version check has its own try, so a malformed version entry does not
                        // stop the forecast data from loading.
                        try {
                            JSONObject minVersions = jsonRoot.optJSONObject("minimumVersions");
                            int osVersion = android.os.Build.VERSION.SDK_INT;
                            int minVersion = 0;
                            int recVersion = 0;

                            if(minVersions != null) {
                                JSONObject updateMinVersion = minVersions.optJSONObject("minimumVersion");
                                JSONObject updateRecVersion = minVersions.optJSONObject("recommendedVersion");

                                // Highest version required by any entry whose OS level applies to this device
                                if (updateMinVersion != null) {
                                    // Keys of the "android" object are OS API levels and values
                                    // are version codes. For example, {"21":"150","26":"170"}
                                    // gives 170 on API 30 and 150 on API 24. A non-numeric key or
                                    // value throws and is caught below.
                                    if (updateMinVersion.optJSONObject("android") != null) {
                                        JSONArray androidUpdateMin = updateMinVersion.optJSONObject("android").names();
                                        for (int i = 0; i < androidUpdateMin.length(); i++) {
                                            int osCheck = Integer.parseInt(androidUpdateMin.getString(i));
                                            int versionCheck = Integer.parseInt(updateMinVersion.optJSONObject("android").getString(androidUpdateMin.getString(i)));
                                            if (osVersion >= osCheck) {
                                                if (versionCheck > minVersion) {
                                                    minVersion = versionCheck;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (updateRecVersion != null) {
                                    if (updateRecVersion.optJSONObject("android") != null) {
                                        JSONArray androidUpdateRec = updateRecVersion.optJSONObject("android").names();
                                        for (int i = 0; i < androidUpdateRec.length(); i++) {
                                            int osCheck = Integer.parseInt(androidUpdateRec.getString(i));
                                            int versionCheck = Integer.parseInt(updateRecVersion.optJSONObject("android").getString(androidUpdateRec.getString(i)));
                                            if (osVersion >= osCheck) {
                                                if (versionCheck > recVersion) {
                                                    recVersion = versionCheck;
                                                }
                                            }
                                        }
                                        // Checked only when a recommended "android" object exists.
                                        // A recommended version of 0 never triggers it.
                                        if (versionCode < recVersion) {
                                            updateRecommended = true;
                                        }
                                    }
                                }
                            }
                            System.err.println("MIN VERSION: " + minVersion);
                            System.err.println("REC VERSION: " + recVersion);
                            // The dialog is built on the main looper because this callback runs on
                            // a network thread. It has no cancel option, so only the store button
                            // closes it.
                            if (minVersion > versionCode && !updateDialogShown) {
                                new Handler(appContext.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext)
                                                    .setTitle(R.string.update_required)
                                                    .setCancelable(false)
                                                    .setMessage(R.string.update_required_text)
                                                    .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            try {
                                                                String pack = appContext.getPackageName();
                                                                try {
                                                                    // Tries the store app's URI scheme first. If no
                                                                    // activity can handle it, the web store page for the
                                                                    // same package is opened instead.
                                                                    appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack)));
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                            builder.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // Set right after posting, before the dialog appears, so a second
                                // fetch arriving quickly cannot post another dialog.
                                updateDialogShown = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // -999 marks a missing value. Any negative result leaves the repository's
                        // previous KP index in place.
                        double currentKP = jsonRoot.optDouble("currentKP", -999.0d);
                        if (currentKP >= 0.0d) {
                            ForecastRepository.setKpIndex(currentKP);
                        }

                        // A missing or negative probability leaves the stored value unchanged. The
                        // stored value is updated only for 0 or above.
                        int probability = jsonRoot.optInt("probability", -999);
                        if(probability >= 0) {
                            ForecastRepository.setProbability(probability);
                            System.err.println("PROBABILITY: " + probability);
                        }

                        ForecastRepository.setUseTileServer(jsonRoot.optInt("useTileServer", 0));
                        // Only the integer 1 means true; a missing key or any other value clears
                        // the flag.
                        if(jsonRoot.optInt("noaaLowChance", 0) == 1) {
                            ForecastRepository.setNoaaLowChance(true);
                        } else {
                            ForecastRepository.setNoaaLowChance(false);
                        }

                        // Missing keys store empty strings, overwriting any earlier path or update
                        // time.
                        ForecastRepository.setRadarPath(jsonRoot.optString("satellite-url", ""));
                        ForecastRepository.setLastMapUpdate(jsonRoot.optString("lastMapUpdate", ""));

                        // The repository list is replaced only when the array is present. Entries
                        // whose time is at or before the epoch are dropped.
                        JSONArray probabilityArray = jsonRoot.optJSONArray("probabilityArray");
                        ArrayList<ForecastProbability> forecastProbabilities = new ArrayList<>();
                        if (probabilityArray != null) {
                            for (int i = 0; i < probabilityArray.length(); i++) {
                                JSONObject obj = probabilityArray.getJSONObject(i);
                                ForecastProbability probObj = new ForecastProbability(obj);
                                if (probObj.getTime().getTime() > 0) {
                                    forecastProbabilities.add(probObj);
                                }
                            }
                            ForecastRepository.setForecastProbabilities(forecastProbabilities);
                        }

                        // The "kpForecasts" object and its "minutely", "hourly" and "daily" arrays
                        // must all be present. If one is missing, an exception reaches the outer
                        // catch, which skips every later update, the listener notification and
                        // lastFetchTime.
                        JSONArray minutelyForecast = jsonRoot.optJSONObject("kpForecasts").optJSONArray("minutely");
                        ArrayList<KPForecast> kpMinutelyForecast = new ArrayList<>();
                        for (int i = 0; i < minutelyForecast.length(); i++) {
                            JSONObject obj = minutelyForecast.getJSONObject(i);
                            KPForecast objKP = new KPForecast(obj);
                            // Entries with an empty forecast ID are dropped.
                            if (objKP.getForecastID().length() > 0) {
                                kpMinutelyForecast.add(objKP);
                            }
                        }

                        JSONArray hourlyForecast = jsonRoot.optJSONObject("kpForecasts").optJSONArray("hourly");
                        ArrayList<KPForecast> kpHourlyForecastTemp = new ArrayList<>();
                        ArrayList<KPForecast> kpHourlyForecast = new ArrayList<>();
                        for (int i = 0; i < hourlyForecast.length(); i++) {
                            JSONObject obj = hourlyForecast.getJSONObject(i);
                            KPForecast objKP = new KPForecast(obj);
                            if (objKP.getForecastID().length() > 0) {
                                kpHourlyForecastTemp.add(objKP);
                            }
                        }
                        // Keep an hourly entry only if the following one has not started yet
                        Date d = new Date();
                        // For example, with now at 14:30 and entries at 13:00, 14:00 and 15:00,
                        // the 13:00 entry is dropped because 14:00 has started. The 14:00 entry is
                        // kept because 15:00 has not started, and the last entry is always kept.
                        for (int i = 0; i < kpHourlyForecastTemp.size(); i++) {
                            KPForecast objKP = kpHourlyForecastTemp.get(i);
                            if (i + 1 < kpHourlyForecastTemp.size()) {
                                KPForecast objKP2 = kpHourlyForecastTemp.get(i + 1);
                                // A following entry that starts exactly now still counts as not
                                // started, because the difference is zero.
                                if (d.getTime() - objKP2.getTime().getTime() <= 0) {
                                    kpHourlyForecast.add(objKP);
                                }
                            } else {
                                kpHourlyForecast.add(objKP);
                            }
                        }

                        JSONArray dailyForecast = jsonRoot.optJSONObject("kpForecasts").optJSONArray("daily");
                        ArrayList<KPForecast> kpDailyForecast = new ArrayList<>();
                        for (int i = 0; i < dailyForecast.length(); i++) {
                            JSONObject obj = dailyForecast.getJSONObject(i);
                            KPForecast objKP = new KPForecast(obj);
                            if (objKP.getForecastID().length() > 0) {
                                kpDailyForecast.add(objKP);
                            }
                        }

                        // All three KP lists are stored only after all three have parsed, so none
                        // of them is replaced alone.
                        ForecastRepository.setMinutelyForecasts(kpMinutelyForecast);
                        ForecastRepository.setHourlyForecasts(kpHourlyForecast);
                        ForecastRepository.setDailyForecasts(kpDailyForecast);

                        // Like the arrays after it, a missing array throws into the outer catch.
                        // Samples with the -999 sentinel in speed or density are dropped.
                        JSONArray solarWindSpeeds = jsonRoot.optJSONArray("solarWindSpeeds");
                        ArrayList<SolarWindSpeed> solarWindSpeedList = new ArrayList<>();
                        for (int i = 0; i < solarWindSpeeds.length(); i++) {
                            JSONObject obj = solarWindSpeeds.getJSONObject(i);
                            SolarWindSpeed solarObj = new SolarWindSpeed(obj);
                            if(solarObj.getWindSpeed() != -999.0 && solarObj.getDensity() != -999.0) {
                                solarWindSpeedList.add(solarObj);
                            }
                        }

                        JSONArray solarWindConditions = jsonRoot.optJSONArray("solarWindConditions");
                        ArrayList<SolarWindConditions> solarWindConditionsList = new ArrayList<>();
                        for (int i = 0; i < solarWindConditions.length(); i++) {
                            JSONObject obj = solarWindConditions.getJSONObject(i);
                            SolarWindConditions solarObj = new SolarWindConditions(obj);
                            // Samples missing either the Bt or the Bz field, marked by -999, are
                            // dropped.
                            if(solarObj.getWindBt() != -999.0 && solarObj.getWindBz() != -999.0) {
                                solarWindConditionsList.add(solarObj);
                            }
                        }


                        ForecastRepository.setSolarWindSpeeds(solarWindSpeedList);
                        ForecastRepository.setSolarWindConditions(solarWindConditionsList);

                        JSONArray bestLocations = jsonRoot.optJSONArray("bestLocations");
                        ArrayList<BestLocation> bestLocationsList = new ArrayList<>();
                        for (int i = 0; i < bestLocations.length(); i++) {
                            JSONObject obj = bestLocations.getJSONObject(i);
                            BestLocation locObj = new BestLocation(obj);
                            // Locations without both coordinates are dropped.
                            if(locObj.getLatitude() != -999.0 && locObj.getLongitude() != -999.0) {
                                bestLocationsList.add(locObj);
                            }
                        }

                        ForecastRepository.setBestLocations(bestLocationsList);

                        JSONArray reportedViewings = jsonRoot.optJSONArray("reportedViewings");
                        ArrayList<ReportedViewing> reportedViewingsList = new ArrayList<>();
                        for (int i = 0; i < reportedViewings.length(); i++) {
                            JSONObject obj = reportedViewings.getJSONObject(i);
                            ReportedViewing locObj = new ReportedViewing(obj);
                            // Viewings also need a positive radius on both axes, so zero-size
                            // areas are dropped.
                            if(locObj.getLatitude() != -999.0 && locObj.getLongitude() != -999.0 && locObj.getRadiusLatitude() > 0 && locObj.getRadiusLongitude() > 0) {
                                reportedViewingsList.add(locObj);
                            }
                        }

                        ForecastRepository.setReportedViewings(reportedViewingsList);

                        JSONArray satelliteLongitudesUseBackup = jsonRoot.optJSONArray("satelliteLongitudesUseBackup");
                        ArrayList<BlockedLongitudes> blockedLongitudesList = new ArrayList<>();
                        // Longitude ranges with either end missing are dropped before they replace
                        // the stored list.
                        for (int i = 0; i < satelliteLongitudesUseBackup.length(); i++) {
                            JSONObject obj = satelliteLongitudesUseBackup.getJSONObject(i);
                            BlockedLongitudes locObj = new BlockedLongitudes(obj);
                            if(locObj.getStartLongitude() != -999.0 && locObj.getEndLongitude() != -999.0) {
                                blockedLongitudesList.add(locObj);
                            }
                        }

                        ForecastRepository.setBlockedLongitudes(blockedLongitudesList);

                        // A missing weather array, or one that yields no entries, keeps the
                        // previously stored weather days.
                        JSONArray weather = jsonRoot.optJSONArray("weather");
                        ArrayList<WeatherDay> weatherList = new ArrayList<>();
                        if (weather != null) {
                            for (int i = 0; i < weather.length(); i++) {
                                JSONObject weatherObj = (JSONObject) weather.get(i);
                                if (weatherObj != null) {
                                    WeatherDay daily = new WeatherDay(weatherObj);
                                    weatherList.add(daily);
                                }
                            }
                        }

                        if (weatherList.size() > 0) {
                            ForecastRepository.setWeatherDays(weatherList);
                        }

                        JSONArray images = jsonRoot.optJSONArray("images");

                        // Every image ID whose lastUpdated differs, as judged by StatsPrefsName,
                        // is flagged true in the "ImageInvalidation" preferences and its new time
                        // is recorded. The flags are written once by apply after the loop.
                        SharedPreferences sharedPrefs = appContext.getSharedPreferences("ImageInvalidation", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPrefs.edit();

                        for (int i = 0; i < images.length(); i++) {
                            JSONObject obj = images.getJSONObject(i);
                            String id = obj.optString("id", "");
                            long lastUpdated = obj.optLong("lastUpdated", 0l);
                            if(StatsPrefsName.hasImageChanged(appContext, id, lastUpdated)) {
                                edit.putBoolean(id, true);
                                StatsPrefsName.saveImageLastUpdated(appContext, id, lastUpdated);
                            }
                        }
                        edit.apply();

                        // Scheduled fetches pass false and so always end in notifyDataUpdated. Only
                        // retries made while a device location exists end in notifyLocationUpdated.
                        if(hasLocation) {
                            ListenerRegistry.notifyLocationUpdated();
                        } else {
                            ListenerRegistry.notifyDataUpdated();
                        }

                        // A successful fetch cancels any pending backup-failure retry, so an older
                        // retry does not fire after fresh data has arrived.
                        if(retryTimer != null) {
                            retryTimer.cancel();
                            retryTimer = null;
                        }

                        // Set only after the whole body has been applied, so a failed parse lets
                        // startTimers fetch again at once.
                        lastFetchTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // A body without the content markers is handled like a network failure:
                        // backup first, then a 10 s retry on the primary host.
                        if(!backupHost) {
                            fetchAuroraData(true, hasLocation);
                        } else {
                            if(appContext != null) {
                                Activity activity = (Activity) appContext;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Handler handler = new Handler();
                                            retryTimer = new Timer();
                                            TimerTask task = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                retryFetchAuroraData();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                            };
                                            retryTimer.schedule(task, 10000);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously through execute, so it has to be called off the main thread. It returns
     * true only for a body of exactly "1". A primary failure or any other body is retried once on
     * the backup host, and a backup failure returns false.
     */
    public static boolean sendViewingReport(final Context context, final boolean backupHost) {
        try {
            String pushID = AppLifecycleHelper.getPushId(context);
            // A missing push ID is sent as an empty string, not left out of the form.
            if(pushID == null) {
                pushID = "";
            }
            Location loc = CountryCodeProvider.getCurrentLocation();

            // Set to 1 in the "c" field when a saved custom location replaces the device location.
            boolean configured = false;
            CustomLocation locCL = CountryCodeProvider.getCustomLocation(context);
            if(locCL != null) {
                loc = new Location("");
                loc.setLatitude(locCL.getLatitude());
                loc.setLongitude(locCL.getLongitude());
                configured = true;
            }
            // With no custom location and no device location, nothing is sent and the result is
            // false.
            if(loc == null) {
                return(false);
            }
            OkHttpClient client;
            String apiURL = "";
            // The same form body is used for both hosts; only the URL and timeouts differ.
            FormBody body = new FormBody.Builder()
                    .add("id", pushID)
                    .add("latitude", String.valueOf(loc.getLatitude()))
                    .add("longitude", String.valueOf(loc.getLongitude()))
                    .add("userID", UserIdentity.getOrCreateAppUserId(context))
                    .add("c", String.valueOf((configured) ? 1 : 0))
                    .build();
            Request request;
            if(!backupHost) {
                apiURL = "https://www.aurora-api.example/app-apis/aurora/viewing.php";
                client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                request = new Request.Builder()
                        .url(apiURL)
                        .header("App-User-ID", UserIdentity.getOrCreateAppUserId(context))
                        .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                        .post(body)
                        .build();
            } else {
                apiURL = "https://www.aurora-api-backup.example/app-apis/aurora/viewing.php";
                client = new OkHttpClient.Builder()
                        .connectTimeout(12, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                request = new Request.Builder()
                        .url(apiURL)
                        .header("App-User-ID", UserIdentity.getOrCreateAppUserId(context))
                        .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                        .post(body)
                        .build();
            }
            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            try {
                response.close();
            } catch (Exception e) {}

            // Guards the comparison below, so only the exact string "1" counts as success.
            if(responseString == null) {
                responseString = "";
            }
            if(responseString.equals("1")) {
                return(true);
            } else {
                if(!backupHost) {
                    return(sendViewingReport(context, true));
                } else {
                    return(false);
                }
            }
        } catch(Exception e) {
            // Any exception on the primary host, including a network error, gets one attempt on
            // the backup host. An exception on the backup host falls through to return false.
            if(!backupHost) {
                return(sendViewingReport(context, true));
            }
        }
        return(false);
    }

    /**
     * Stops any running timers first, so at most one refresh timer exists. The Handler binds to
     * the calling thread's looper, so this must be called on a thread with a looper, and every
     * fetch starts on that thread.
     */
    public static void startTimers(Context context) {
        stopTimers();
        if(context != null) {
            appContext = context;
        }
        long currentTime = System.currentTimeMillis();

        final Handler handler = new Handler();

        refreshTimer = new Timer();
        TimerTask task1 = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runScheduledFetch();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // Keeps fetches at least 60 s apart across restarts. For example, a fetch 20 s ago gives a
        // 40000 ms delay. With no fetch yet, lastFetchTime is 0 and the first tick runs at once.
        long timerDelay = 0;
        if(currentTime - lastFetchTime < 60000) {
            timerDelay = 60000 - (currentTime - lastFetchTime);
        }
        // Fixed-rate scheduling tries to keep to 60 s steps measured from the first run, even when
        // a tick runs late.
        refreshTimer.scheduleAtFixedRate(task1, timerDelay, 60000);
    }

    /**
     * Cancelling retryTimer also drops a pending backup-failure retry.
     */
    public static void stopTimers() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    private static void fetchAuroraDataDefault() {
        fetchAuroraData(false, false);
    }

    /**
     * Unlike scheduled fetches, hasLocation here depends on whether the device currently has a
     * location. That decides which listener the success path notifies.
     */
    public static void retryFetchAuroraData() {
        boolean hasLocation = (CountryCodeProvider.getCurrentLocation() != null);
        fetchAuroraData(false, hasLocation);
    }

    /**
     * Mirrors scheduleViewingReport but posts a NotificationUpdateStarter, whose chain skips the
     * forced-update mark.
     */
    public static void scheduleNotificationUpdate(Context context, boolean backupHost) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new NotificationUpdateStarter(context, backupHost));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller must hold notifySemaphore's permit. Every early return and every final callback
     * outcome below releases it, and a primary failure passes it on to the backup attempt.
     */
    public static void updateNotifications(final Context context, final boolean backupHost) {
        String pushID = AppLifecycleHelper.getPushId(context);

        // Without a push ID there is nothing to register, so the permit is handed back at once.
        if(pushID.length() == 0) {
            try {
                notifySemaphore.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        System.err.println("UPDATE NOTIFICATIONS");
        // loc is the current location and locFromCL is the location last registered with the
        // server. A custom location replaces loc and, when it has one, the timezone.
        Location loc = CountryCodeProvider.getDeviceLocation(context);
        Location locFromCL = CountryCodeProvider.getNotificationLocation(context);
        String timezone = TimeZone.getDefault().getID();
        CustomLocation locCL = CountryCodeProvider.getCustomLocation(context);
        if(locCL != null) {
            loc = new Location("");
            loc.setLatitude(locCL.getLatitude());
            loc.setLongitude(locCL.getLongitude());
            if(locCL.getTimezone() != null) {
                timezone = locCL.getTimezone();
            }
        }
        // The server only needs an update when the location moved or settings are pending
        boolean locationChanged;
        // The threshold is 0.04 degrees on either axis. For example, registered latitude 60.00 and
        // current 60.03 count as unchanged, while 60.05 counts as moved. With one side null, it
        // counts as changed only when a current location exists and none was registered.
        if(loc != null && locFromCL != null) {
            locationChanged = !(Math.abs(loc.getLatitude() - locFromCL.getLatitude()) < 0.04) || !(Math.abs(loc.getLongitude() - locFromCL.getLongitude()) < 0.04);
        } else {
            locationChanged = loc != null;
        }
        if(!locationChanged && !SettingsPrefs.hasSettingsChanged(context)) {
            System.err.println("Already up-to-date.");
            try {
                notifySemaphore.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // The language comes from a string resource, falling back to "en" if it cannot be read.
        String lang = null;
        try {
            lang = context.getString(R.string.notification_language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(lang == null) {
            lang = "en";
        }

        String apiURL;
        if (!backupHost) {
            apiURL = "https://www.aurora-api.example/app-apis/aurora/notifications.php";
        } else {
            apiURL = "https://www.aurora-api-backup.example/app-apis/aurora/notifications.php";
        }

        String oldPushID = AppLifecycleHelper.getOldPushId(context);

        FormBody body;
        FormBody.Builder builder = new FormBody.Builder()
                .add("pushID", pushID)
                .add("type", "pro")
                .add("os", "android")
                .add("timezone", timezone)
                .add("nextHour", ((SettingsPrefs.isNextHourEnabled(context)) ? "1" : "0"))
                .add("nextNight", ((SettingsPrefs.isNextNightEnabled(context)) ? "1" : "0"))
                .add("notInSummer", ((SettingsPrefs.isNotInSummer(context)) ? "1" : "0"))
                .add("lang", lang)
                .add("notificationVersion", "2")
                .add("dailyForecast", SettingsPrefs.getDailyForecast(context))
                .add("highKPValue", SettingsPrefs.getHighKpValue(context));

        // Coordinates are sent only when some location is known. Otherwise the server gets
        // settings without a position.
        if(loc != null) {
            builder = builder.add("lat", String.valueOf(loc.getLatitude()))
                    .add("long", String.valueOf(loc.getLongitude()));
        }

        // A non-empty previous push ID is sent so the server can link the old registration to the
        // new one.
        if(oldPushID.length() > 0) {
            builder = builder.add("oldID", oldPushID);
        }

        if(locCL != null) {
            try {
                // Only the part before the first comma is sent, e.g. "Fairbanks, Alaska" becomes
                // "Fairbanks".
                builder = builder.add("customLocationName", locCL.getLocationName().split(",")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        body = builder.build();

        // The settings snapshot is taken before the request and saved only when the server answers
        // "1".
        final Map<String, String> settingsPrefsCopy = SettingsPrefs.buildSettingsSnapshot(context);

        // Final copy for the callback. On success it becomes the registered location that the next
        // call compares against, and it may be null.
        final Location loc2 = loc;
        // Uses OkHttp's default timeouts on both hosts, unlike the fetch clients above.
        OkHttpClient client = new OkHttpClient();
        String appUserId = UserIdentity.getOrCreateAppUserId(context);
        Request request = new Request.Builder()
                .url(apiURL)
                .header("App-User-ID", appUserId)
                .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure on the primary host retries on the backup while still holding
                // the permit. A backup failure releases the permit.
                if(!backupHost) {
                    updateNotifications(context, true);
                } else {
                    try {
                        notifySemaphore.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body cut short is a failed request, which releases the permit or tries the backup.
                String resp = NetworkUtils.bodyOrFailure(this, call, response);
                if (resp == null) {
                    return;
                }
                try {
                    response.close();
                } catch (Exception e) {}
                // Success stores the registered location and the settings snapshot before
                // releasing the permit, so the next call sees them as current.
                if(resp.equals("1")) {
                    CountryCodeProvider.setNotificationLocation(context, loc2);
                    SettingsPrefs.saveSettingsSnapshot(context, settingsPrefsCopy);
                    System.err.println("Notifications updated.");
                    try {
                        notifySemaphore.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other body is treated like a failure: backup first, then the permit is
                    // released.
                    if(!backupHost) {
                        updateNotifications(context, true);
                    } else {
                        try {
                            notifySemaphore.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports the host chosen by the latest fetch attempt, whatever its outcome.
     */
    public static boolean isUsingBackupHost() {
        return(useBackupHost);
    }
}
