/*
 * Shows a map with a semi-transparent aurora tile layer, a cloud-imagery layer, or both, chosen
 * from the bottom navigation bar. onCreate builds two tile providers: one returns URLs of aurora
 * tiles for zooms 0 to 7, the other downloads cloud tiles itself and, on each request, picks radar
 * tiles under ForecastRepository's radar path or infrared satellite tiles according to the shared
 * useAviationWeather flag. That flag is computed from the user's longitude, the blocked longitude
 * ranges and the radar path, once in onCreate and again in the listener callbacks when the radar
 * path or map update time changes. After each new choice, updateTileOverlays clears tile caches so
 * tiles reload from the chosen source, using the visibility flags set by the navigation handler.
 * Lifecycle overrides forward to the MapView and start or stop the data sync timers.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.aurora.sync.AdManager;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.NetworkUtils;
import app.aurora.sync.SettingsPrefs;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evlalor.myauroraforecast.models.BlockedLongitudes;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Map screen showing an aurora tile layer, an infrared/radar cloud layer, or both. It re-chooses
 * the cloud tile source whenever ForecastRepository reports a new radar path or map update time.
 */
public class AuroraMapActivity extends AppCompatActivity implements ListenerRegistry.Listener {
    /**
     * MapView needs each activity lifecycle call forwarded to it, which the overrides at the end
     * of the class do.
     */
    private MapView mapView;
    /**
     * Only builds tile URLs; the map library downloads them.
     */
    private UrlTileProvider auroraTileProvider;
    /**
     * Downloads and decodes each cloud tile itself rather than handing back a URL.
     */
    private TileProvider infraredTileProvider;
    /**
     * Null while the layer is hidden; the navigation handler removes and recreates both overlays
     * on every selection.
     */
    private TileOverlay auroraOverlay;
    private TileOverlay infraredOverlay;
    /**
     * Created at most once, for the custom location, when the map first becomes ready.
     */
    private Marker locationMarker;

    private BottomNavigationView bottomNavigation;
    /**
     * Layers shown by the last navigation choice; updateTileOverlays reads them to decide which
     * caches to clear and whether the cloud overlay must be added.
     */
    private boolean auroraVisible;
    private boolean infraredVisible;
    /**
     * Prevents adding a second cloud overlay; reset to false whenever the navigation handler
     * removes the overlays.
     */
    private boolean infraredOverlayAdded;
    private RelativeLayout adsLayout;
    /**
     * One browser User-Agent string, picked at random in onCreate and sent with every cloud tile
     * request.
     */
    private String userAgent;
    /**
     * Read by the cloud tile provider on every tile request, so a change affects only tiles
     * fetched after the cache is cleared.
     */
    private boolean useAviationWeather;
    /**
     * Radar path and map update time that the current source choice was made with; the listener
     * callbacks compare against this pair to skip unchanged data.
     */
    private String lastRadarPath;
    private String lastMapUpdate;

    @Override
    public void onDataUpdated() {
        // Does nothing when neither the radar path nor the map update time changed since the last
        // decision, so repeated callbacks with the same data do not clear the tile caches.
        if (ForecastRepository.getRadarPath().equals(lastRadarPath) && ForecastRepository.getLastMapUpdate().equals(lastMapUpdate)) {

        } else {
            // Starts from the radar source; any of the three checks below can switch it to
            // satellite tiles.
            useAviationWeather = false;

            // -999 is outside every valid longitude, so when no location is known at all the range
            // check below falls to the aviation weather branch. Lookup order is custom location,
            // then current fix, then the stored device location.
            double longitude = -999;
            if (CountryCodeProvider.getCustomLocation(this) != null) {
                longitude = CountryCodeProvider.getCustomLocation(this).getLongitude();
            } else if (CountryCodeProvider.getCurrentLocation() != null) {
                longitude = CountryCodeProvider.getCurrentLocation().getLongitude();
            } else if (CountryCodeProvider.getDeviceLocation(this) != null) {
                longitude = CountryCodeProvider.getDeviceLocation(this).getLongitude();
            }

            // Inside the valid range, the first blocked range containing the longitude switches
            // the source, bounds inclusive: for example 12.5 with a range of 10 to 20 gives
            // satellite tiles. A null list blocks nothing.
            if (longitude >= -180 && longitude <= 180) {
                if (ForecastRepository.getBlockedLongitudes() != null) {
                    for (BlockedLongitudes blockedLongitudes : ForecastRepository.getBlockedLongitudes()) {
                        if (longitude >= blockedLongitudes.getStartLongitude() && longitude <= blockedLongitudes.getEndLongitude()) {
                            useAviationWeather = true;
                            break;
                        }
                    }
                }
            } else {
                useAviationWeather = true;
            }

            // An empty radar path forces satellite tiles whatever the longitude.
            if (ForecastRepository.getRadarPath().length() == 0) {
                useAviationWeather = true;
            }

            // Stored before the refresh, so a repeated callback with the same values is skipped
            // even if the refresh below fails.
            lastRadarPath = ForecastRepository.getRadarPath();
            lastMapUpdate = ForecastRepository.getLastMapUpdate();

            // Errors are printed and not rethrown, so a failed refresh does not escape the
            // listener callback.
            try {
                updateTileOverlays();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Makes the same source decision as onDataUpdated behind the same guard: while radar path and
     * map update time still match the stored pair, a new location alone leaves useAviationWeather
     * as it was.
     */
    @Override
    public void onLocationUpdated() {
        if (ForecastRepository.getRadarPath().equals(lastRadarPath) && ForecastRepository.getLastMapUpdate().equals(lastMapUpdate)) {

        } else {
            useAviationWeather = false;

            double longitude = -999;
            if (CountryCodeProvider.getCustomLocation(this) != null) {
                longitude = CountryCodeProvider.getCustomLocation(this).getLongitude();
            } else if (CountryCodeProvider.getCurrentLocation() != null) {
                longitude = CountryCodeProvider.getCurrentLocation().getLongitude();
            } else if (CountryCodeProvider.getDeviceLocation(this) != null) {
                longitude = CountryCodeProvider.getDeviceLocation(this).getLongitude();
            }

            if (longitude >= -180 && longitude <= 180) {
                if (ForecastRepository.getBlockedLongitudes() != null) {
                    for (BlockedLongitudes blockedLongitudes : ForecastRepository.getBlockedLongitudes()) {
                        if (longitude >= blockedLongitudes.getStartLongitude() && longitude <= blockedLongitudes.getEndLongitude()) {
                            useAviationWeather = true;
                            break;
                        }
                    }
                }
            } else {
                useAviationWeather = true;
            }

            if (ForecastRepository.getRadarPath().length() == 0) {
                useAviationWeather = true;
            }

            lastRadarPath = ForecastRepository.getRadarPath();
            lastMapUpdate = ForecastRepository.getLastMapUpdate();

            try {
                updateTileOverlays();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Locks the screen to portrait only when the portrait_only resource is true; a lookup
            // failure is printed and orientation stays unlocked.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }


        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Math.random() is uniform in [0,1), so each of the five strings has a 0.2 chance; for
        // example 0.55 selects the third.
        double randomNum = Math.random();
        if (randomNum < 0.2d) {
            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36";
        } else if (randomNum < 0.4d) {
            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36";
        } else if (randomNum < 0.6d) {
            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:106.0) Gecko/20100101 Firefox/106.0";
        } else if (randomNum < 0.8d) {
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36";
        } else {
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36";
        }

        this.bottomNavigation = findViewById(R.id.bottom_navigation);
        // Starts with the aurora layer only, matching the single overlay added when the map
        // becomes ready.
        this.auroraVisible = true;
        this.infraredVisible = false;


        // Same source decision as in the listener callbacks, made here so the first cloud tiles
        // already come from the right source.
        useAviationWeather = false;

        double longitude = -999;
        if (CountryCodeProvider.getCustomLocation(this) != null) {
            longitude = CountryCodeProvider.getCustomLocation(this).getLongitude();
        } else if (CountryCodeProvider.getCurrentLocation() != null) {
            longitude = CountryCodeProvider.getCurrentLocation().getLongitude();
        } else if (CountryCodeProvider.getDeviceLocation(this) != null) {
            longitude = CountryCodeProvider.getDeviceLocation(this).getLongitude();
        }

        // Unknown or blocked longitudes use the aviation weather satellite tiles
        if (longitude >= -180 && longitude <= 180) {
            if (ForecastRepository.getBlockedLongitudes() != null) {
                for (BlockedLongitudes blockedLongitudes : ForecastRepository.getBlockedLongitudes()) {
                    if (longitude >= blockedLongitudes.getStartLongitude() && longitude <= blockedLongitudes.getEndLongitude()) {
                        useAviationWeather = true;
                        break;
                    }
                }
            }
        } else {
            useAviationWeather = true;
        }

        if (ForecastRepository.getRadarPath().length() == 0) {
            useAviationWeather = true;
        }


        getWindow().setStatusBarColor(0xFFCCCCCC);
        // Shows the up arrow; its android.R.id.home click finishes the activity in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mapView = findViewById(R.id.map);
        // 256-pixel aurora tiles; the map library downloads each URL returned here, and a null URL
        // leaves that tile empty.
        auroraTileProvider = new UrlTileProvider(256, 256) {
            private boolean isZoomInRange(int x, int y, int zoom) {
                // Only the zoom is checked; 7 matches setMaxZoomPreference(7) in onMapReady.
                return 0 <= zoom && zoom <= 7;
            }

            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                URL url = null;
                // The tile server counts rows from the bottom
                int flippedY = (1 << zoom) - y - 1;

                // flippedY turns the map's top-origin row into the server's row: at zoom 3 there
                // are 8 rows, so y = 2 becomes 8 - 2 - 1 = 5.
                String urlString;
                // Servers 1 and 2 each pin a host; any other value uses the main host unless
                // AuroraDataSync reports that it switched to the backup host.
                if (ForecastRepository.getTileServer() == 1) {
                    urlString = String.format(Locale.US, "https://www.tiles-backup.example/map-tiles/aurora/%d/%d/%d.png", zoom, x, flippedY);
                } else if (ForecastRepository.getTileServer() == 2) {
                    urlString = String.format(Locale.US, "https://www.tiles-alt.example/map-tiles/aurora/%d/%d/%d.png", zoom, x, flippedY);
                } else {
                    if (AuroraDataSync.isUsingBackupHost()) {
                        urlString = String.format(Locale.US, "https://www.tiles-backup.example/map-tiles/aurora/%d/%d/%d.png", zoom, x, flippedY);
                    } else {
                        urlString = String.format(Locale.US, "https://www.tiles-main.example/map-tiles/aurora/%d/%d/%d.png", zoom, x, flippedY);
                    }
                }
                // Checked after the URL string is built; a zoom outside 0 to 7 gives no tile.
                if (!isZoomInRange(x, flippedY, zoom)) {
                    return null;
                }
                try {
                    url = new URL(urlString);
                    return url;
                } catch (MalformedURLException e) {
                    // Rethrown as an unchecked AssertionError, since getTileUrl cannot declare
                    // MalformedURLException.
                    throw new AssertionError(e);
                }
            }
        };

        // Fetches tiles itself so it can send the User-Agent header and choose the source per
        // request; the map library calls getTile off the UI thread, and a null return leaves that
        // tile empty.
        infraredTileProvider = new TileProvider() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                int tileSize;
                String url;
                // Radar tiles are 512-pixel images addressed by the map's own x, y and zoom,
                // appended to ForecastRepository's radar path.
                if (!useAviationWeather) {
                    url = String.format(Locale.US, "https://tilecache.rainviewer.com" + ForecastRepository.getRadarPath() + "/512/" + zoom + "/" + x + "/" + y + "/0/0_0.png", zoom, x, y);
                    tileSize = 512;
                } else {
                    // Satellite tiles count rows from the bottom, like the aurora server, so y is
                    // flipped the same way.
                    int flippedY = (1 << zoom) - y - 1;

                    // Timestamp is the current UTC time to the minute, formatted per tile, so
                    // tiles fetched within the same minute share it.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formattedDate = df.format(new Date());


                    url = String.format(Locale.US, "https://www.aviationweather.gov/cgi-bin/tilecache/tc.php?product=sat_ir&date="+formattedDate+"&x="+x+"&y="+flippedY+"&z="+zoom, formattedDate, zoom, x, flippedY);
                    // Satellite tiles are 256 pixels, and the Tile built below must report the
                    // matching size.
                    tileSize = 256;
                }
                try {
                    URL tileUrl = null;
                    try {
                        tileUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        return null;
                    }

                    Bitmap tempBmp = null;

                    // An error HTTP status makes getInputStream throw, which the outer catch turns
                    // into an empty tile.
                    HttpURLConnection connection = (HttpURLConnection) tileUrl.openConnection();
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // Stream and connection are closed even when decoding throws.
                    try {
                        tempBmp = BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                        connection.disconnect();
                    }

                    // decodeStream returns null for data it cannot decode, so such a response
                    // yields no tile.
                    if (tempBmp != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Re-encoded as PNG, where the quality value is ignored, so Tile always
                        // gets PNG bytes whatever format the server sent.
                        tempBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

                        return new Tile(tileSize, tileSize, stream.toByteArray());
                    }
                } catch (Exception e) {
                    //do nothing
                }
                // Reached for an undecodable image or any exception; the map shows nothing for
                // this tile.
                return null;
            }
        };

        // Seeds the pair compared by the listener callbacks, so a callback carrying the same data
        // as now does nothing.
        lastRadarPath = ForecastRepository.getRadarPath();
        lastMapUpdate = ForecastRepository.getLastMapUpdate();


        // Without a network the map view is neither created nor given a ready callback, so no
        // overlay is added here.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (mapView != null) {
                try {
                    // Passes the saved state to the MapView, which needs onCreate before other
                    // use.
                    mapView.onCreate(savedInstanceState);
                } catch (Exception ignored) {

                }
                // Captured so the anonymous callback can hand the activity to the preference and
                // location lookups.
                final AuroraMapActivity activity = this;
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            // Any preference value other than satellite or standard gives the
                            // hybrid map.
                            if (SettingsPrefs.getAuroraMapType(activity).equals("satellite")) {
                                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            } else if (SettingsPrefs.getAuroraMapType(activity).equals("standard")) {
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            } else {
                                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }


                        try {
                            // Throws SecurityException when location permission is not granted;
                            // the map then works without the location dot.
                            googleMap.setMyLocationEnabled(true);
                        } catch (SecurityException exc) {
                            exc.printStackTrace();
                        }

                        CustomLocation customLocation = CountryCodeProvider.getCustomLocation(activity);
                        if (customLocation != null) {
                            try {
                                // Adds the marker once; a later ready callback keeps the existing
                                // one.
                                if (locationMarker == null) {
                                    locationMarker = googleMap.addMarker(new MarkerOptions().title(customLocation.getLocationName()).position(new LatLng(customLocation.getLatitude(), customLocation.getLongitude())));
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }

                            LatLng latLng;
                            if (customLocation.getLatitude() < 0) {
                                latLng = new LatLng(customLocation.getLatitude(), customLocation.getLongitude());
                            } else {
                                latLng = new LatLng(customLocation.getLatitude(), customLocation.getLongitude());
                            }
                            // Centres on the custom location at zoom 5, within the aurora tile
                            // range of 0 to 7; the stored device location is not used for the
                            // camera.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
                        } else if (CountryCodeProvider.getCurrentLocation() != null) {
                            LatLng latLng;
                            if (CountryCodeProvider.getCurrentLocation().getLatitude() < 0) {
                                latLng = new LatLng(CountryCodeProvider.getCurrentLocation().getLatitude(), CountryCodeProvider.getCurrentLocation().getLongitude());
                            } else {
                                latLng = new LatLng(CountryCodeProvider.getCurrentLocation().getLatitude(), CountryCodeProvider.getCurrentLocation().getLongitude());
                            }
                            // Falls back to the current fix; with neither, the camera keeps its
                            // default position.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
                        }

                        // Initial aurora-only layer at zIndex 0, below the cloud layer's 1, with
                        // its cache cleared so no stale tiles show.
                        auroraOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(auroraTileProvider).zIndex(0.0f));
                        auroraOverlay.setTransparency(0.3f);
                        auroraOverlay.clearTileCache();

                        // Matches the aurora provider, which returns no tile past zoom 7.
                        googleMap.setMaxZoomPreference(7);
                    }
                });
            }
        }

        // Every selection rebuilds the overlays from scratch: both are removed, then the ones for
        // the chosen item are added.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks for the map again instead of holding a reference; the callback runs
                        // once the map is ready.
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                try {
                                    if (auroraOverlay != null) {
                                        auroraOverlay.remove();
                                    }
                                    if (infraredOverlay != null) {
                                        infraredOverlay.remove();
                                    }
                                    auroraOverlay = null;
                                    infraredOverlay = null;
                                    // Reset together with the removed overlays so the cloud branch
                                    // below adds a fresh overlay.
                                    infraredOverlayAdded = false;
                                    boolean aurora = false;
                                    boolean infrared = false;

                                    // Item order picks the layers: 0 aurora, 1 clouds, 2 both; any
                                    // other order leaves both off.
                                    if (menuItem.getOrder() == 0) {
                                        aurora = true;
                                    } else if (menuItem.getOrder() == 1) {
                                        infrared = true;
                                    } else if (menuItem.getOrder() == 2) {
                                        aurora = true;
                                        infrared = true;
                                    }

                                    if (aurora) {
                                        auroraOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(auroraTileProvider).zIndex(0.0f));
                                        if (!infrared) {
                                            // Aurora alone is 35 percent transparent, under clouds
                                            // 30 percent.
                                            auroraOverlay.setTransparency(0.35f);
                                        } else {
                                            auroraOverlay.setTransparency(0.30f);
                                        }
                                        auroraOverlay.clearTileCache();
                                        auroraVisible = true;
                                    } else {
                                        auroraVisible = false;
                                    }

                                    if (infrared) {
                                        if (!infraredOverlayAdded) {
                                            infraredOverlayAdded = true;
                                            // zIndex 1 draws clouds above the aurora; they are
                                            // opaque alone and 40 percent transparent over the
                                            // aurora layer.
                                            infraredOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(infraredTileProvider).zIndex(1.0f));
                                            if (!aurora) {
                                                infraredOverlay.setTransparency(0.0f);
                                            } else {
                                                infraredOverlay.setTransparency(0.4f);
                                            }
                                        }
                                        infraredVisible = true;
                                    } else {
                                        infraredVisible = false;
                                    }

                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        });
                    }
                });

                // Returning true lets the bar show the item as selected.
                return true;
            }
        });


        try {
            // Banner setup and ad loading are wrapped so an ad failure is printed and the map
            // screen still opens.
            adsLayout = findViewById(R.id.ads);
            AdManager.getInstance(this).setupBanner(adsLayout, this, R.id.adViewAppodealMap);

            AdManager.getInstance(this).loadAds();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // Registered last, once the providers and the stored radar pair exist; removed again in
        // onDestroy.
        ListenerRegistry.addListener(this);
    }

    /**
     * Reloads tiles after the cloud source changed: a visible aurora layer is cleared, and a
     * visible cloud layer is added if missing or else cleared. The work is posted to the UI thread
     * both before and after getMapAsync, since overlays are changed there.
     */
    private void updateTileOverlays() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (auroraVisible) {
                                        try {
                                            if (auroraOverlay != null) {
                                                auroraOverlay.clearTileCache();
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }
                                    }

                                    if (infraredVisible) {
                                        try {
                                            // Adds the cloud layer when it is shown but not yet
                                            // present, with the same zIndex and transparencies as
                                            // the navigation handler.
                                            if (!infraredOverlayAdded) {
                                                infraredOverlayAdded = true;
                                                infraredOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(infraredTileProvider).zIndex(1.0f));
                                                if (!auroraVisible) {
                                                    infraredOverlay.setTransparency(0.0f);
                                                } else {
                                                    infraredOverlay.setTransparency(0.4f);
                                                }
                                            } else {
                                                if (infraredOverlay != null) {
                                                    // Clearing the cache makes the map call
                                                    // infraredTileProvider again, which then reads the
                                                    // new useAviationWeather value.
                                                    infraredOverlay.clearTileCache();
                                                }
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });

                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auroramap, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters so listener callbacks stop reaching this activity; errors here and from
            // the map are ignored.
            ListenerRegistry.removeListener(this);
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception exc) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (Exception exc) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // ovation opens another screen; info shows a colour legend dialog whose OK button only
        // closes it.
        if (itemId == R.id.ovation) {
            startActivity(new Intent(this, OvationActivity.class));
            return true;
        } else if (itemId == R.id.info) {
            new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.map_description_colors_title).setMessage(R.string.map_description_colors).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                }
            }).show();
            return true;
        } else if (itemId == android.R.id.home) {
            // Up closes this screen, and the call still falls through to the superclass result
            // below.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the data sync timers while this screen is not in front; onResume starts them
        // again.
        AuroraDataSync.stopTimers();
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception exc) {

        }

        try {
            AdManager.getInstance(this).onPause(this);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the timers stopped in onPause, then sets up the banner again and resumes the
        // map.
        AuroraDataSync.startTimers(this);

        try {
            adsLayout = findViewById(R.id.ads);
            try {
                AdManager.getInstance(this).setupBanner(adsLayout, this, R.id.adViewAppodealMap);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception exc) {

        }

        try {
            AdManager.getInstance(this).onResume(this);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        try {
            // Map state goes into the bundle before the superclass writes its own; a failure is
            // ignored.
            mapView.onSaveInstanceState(bundle);
        } catch (Exception ignored) {

        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Forwarded as MapView requires, with any error ignored.
            mapView.onStart();
        } catch (Exception exc) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Forwarded to the map as well, with any error ignored.
            mapView.onStop();
        } catch (Exception exc) {
        }
    }
}
