/*
 * Lets the user pick a forecast location by searching place names or by long-pressing the map,
 * then checks it with a server request before saving it. Both paths write the shared location,
 * marker and menu fields. Search results arrive through PlaceSelectedListener and its runnables,
 * while a map press creates a location here and names it by reverse geocoding on a worker thread.
 * Pressing done requests a timezone for the coordinates; once that request ends, the location is
 * saved and the screen closes. The map view needs each lifecycle callback forwarded to it, which
 * the overrides below do.
 */
package com.evlalor.myauroraforecast.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.aurora.sync.AdManager;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.NetworkUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.myauroraforecast.models.CustomGeocoder;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangeLocationActivity extends AppCompatActivity implements ListenerRegistry.Listener {


    /**
     * Shown while the timezone request runs, and dismissed by finishIfValidated or
     * showErrorDialog.
     */
    private ProgressDialog progressDialog;
    private androidx.appcompat.app.AlertDialog.Builder errorDialog;
    private RelativeLayout adsLayout;
    private PlacesAutocompleteTextView placesAutocompleteView;

    /**
     * Package-visible, like marker, menu and location, so the search helper classes in this
     * package can update them.
     */
    MapView mapView;

    /**
     * The one marker on the map; each new pick removes it before adding another.
     */
    Marker marker;

    /**
     * Set in onCreateOptionsMenu, so it is null until the menu is built; callers wrap findItem in
     * a try for that case.
     */
    Menu menu;

    /**
     * The pending choice: loaded from storage in onCreate, replaced by a search or a long-press,
     * and saved when validation ends. A map pick has coordinates but no name until its lookup
     * returns.
     */
    CustomLocation location;

    /**
     * Both flags must be true before the screen finishes; done sets requested and clears complete,
     * and either request callback sets complete.
     */
    private boolean validationComplete;
    private boolean validationRequested;

    /**
     * Ends the screen once the request has come back: it dismisses the progress dialog, saves the
     * location, clears the repository callback and unregisters before finishing. It is called from
     * the OkHttp callback thread.
     */
    private void finishIfValidated() {
        if (validationComplete && validationRequested) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The location is saved even after a failed request; a timezone is set on it only when
            // the response parses.
            CountryCodeProvider.saveLocation(ChangeLocationActivity.this, location);

            ForecastRepository.setCallback(null);
            ListenerRegistry.removeListener(ChangeLocationActivity.this);
            finish();
        }
    }

    /**
     * Dismisses any progress dialog, then posts the building of the error dialog to the given
     * activity's UI thread, so the geocode worker thread can call this method.
     */
    final void showErrorDialog(final Activity activity) {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errorDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.error))
                                .setCancelable(true)
                                .setMessage(getString(R.string.unable_to_download_location))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        errorDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both ListenerRegistry callbacks are empty, so data and location updates are ignored while a
     * place is being picked.
     */
    @Override
    public void onDataUpdated() {

    }

    @Override
    public void onLocationUpdated() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // A missing or invalid resource throws and is logged, and the orientation stays
            // unlocked.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_changelocation);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mapView = findViewById(R.id.map);


        placesAutocompleteView = findViewById(R.id.places_autocomplete);
        placesAutocompleteView.setLanguageCode(getString(R.string.notification_language));
        // A threshold of 1 starts suggestions after the first typed character.
        placesAutocompleteView.setThreshold(1);
        // The saved location, if any, becomes the starting choice and fills the search text.
        CustomLocation location = CountryCodeProvider.getCustomLocation(this);
        this.location = location;
        if (location != null) {
            placesAutocompleteView.setText(location.getLocationName());
            placesAutocompleteView.clearFocus();
        }
        placesAutocompleteView.setHint(getString(R.string.search_for_location));
        placesAutocompleteView.setResultType(AutocompleteResultType.CITIES_ONLY);
        // The activity is passed as both owner and host; the listener uses owner for the shared
        // fields and host for the geocoder and dialogs.
        placesAutocompleteView.setOnPlaceSelectedListener(new PlaceSelectedListener(this, this));

        Window window = getWindow();
        window.setStatusBarColor(Color.LTGRAY);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // Without a network, the map view never gets onCreate, so no map, marker or long-press
        // picking is set up; the later lifecycle calls are still forwarded inside try blocks.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (mapView != null) {

                Bundle mapViewBundle = null;
                // Restores map state stored under the key that onSaveInstanceState writes.
                if (savedInstanceState != null)
                    mapViewBundle = savedInstanceState.getBundle("mapViewSaveState");

                mapView.onCreate(mapViewBundle);

                final Activity activity = this;

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                        // Clears any marker left by an earlier callback before drawing the saved
                        // location at zoom 8.
                        if (marker != null) marker.remove();

                        if (ChangeLocationActivity.this.location != null) {

                            LatLng latLng = new LatLng(ChangeLocationActivity.this.location.getLatitude(), ChangeLocationActivity.this.location.getLongitude());

                            marker = googleMap.addMarker(new MarkerOptions()
                                    .title(ChangeLocationActivity.this.location.getLocationName())
                                    .position(latLng));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
                        }

                        // A long-press starts a new pick: the marker is replaced, the location
                        // becomes an unnamed point, and a reverse lookup runs.
                        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(final LatLng point) {
                                if (marker != null) marker.remove();

                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        marker = googleMap.addMarker(new MarkerOptions()
                                                .title(getString(R.string.loading))
                                                .position(point));

                                        ChangeLocationActivity.this.location = new CustomLocation();
                                        ChangeLocationActivity.this.location.setLatitude(point.latitude);
                                        ChangeLocationActivity.this.location.setLongitude(point.longitude);
                                        // Kept as the identity to compare with when the lookup
                                        // returns.
                                        final CustomLocation picked = ChangeLocationActivity.this.location;

                                        final CustomGeocoder geocoder = new CustomGeocoder(activity);
                                        // Reverse geocoding runs on a new thread, and its result
                                        // is posted back to the UI thread. An exception on either
                                        // side is only logged, which leaves the marker titled as
                                        // loading and the location unnamed.
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    final List<Address> fromLocation = geocoder.getFromLocation(point.latitude, point.longitude, 1);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // A later long-press has its own lookup; this result is stale.
                                                                if (ChangeLocationActivity.this.location != picked) return;
                                                                // The fallback name used when no address comes back
                                                                // or when all of its parts are empty.
                                                                String where = getString(R.string.the_set_location);
                                                                if (fromLocation != null && fromLocation.size() > 0) {
                                                                    String city = fromLocation.get(0).getLocality();
                                                                    String state = fromLocation.get(0).getAdminArea();
                                                                    String country = fromLocation.get(0).getCountryName();
                                                                    where = "";
                                                                    if (city == null) city = "";
                                                                    if (state == null) state = "";
                                                                    if (country == null) country = "";
                                                                    // The label is city plus state, or city plus country
                                                                    // when there is no state. For example, city Tromsø
                                                                    // and state Troms give "Tromsø, Troms". No city, no
                                                                    // state and country Iceland give ", Iceland", which
                                                                    // the prefix strip turns into "Iceland".
                                                                    if (city.length() > 0) {
                                                                        where = String.format("%s", city);
                                                                    }
                                                                    if (state.length() > 0) {
                                                                        where = String.format("%s, %s", where, state);
                                                                    }
                                                                    if (country.length() > 0 && state.length() == 0) {
                                                                        where = String.format("%s, %s", where, country);
                                                                    }
                                                                    if (where.startsWith(", "))
                                                                        where = where.substring(2);
                                                                    if (where.length() == 0)
                                                                        where = getString(R.string.the_set_location);
                                                                }
                                                                // Once the location has a name, done validates it
                                                                // instead of showing the wait dialog.
                                                                marker.setTitle(where);
                                                                ChangeLocationActivity.this.location.setLocationName(where);
                                                                placesAutocompleteView.setText(where);
                                                                placesAutocompleteView.clearFocus();
                                                                try {
                                                                    menu.findItem(R.id.action_done).setVisible(true);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        t.start();

                                    }


                                });
                            }
                        });
                    }
                });
            }
        }

        try {
            adsLayout = findViewById(R.id.ads);

            AdManager.getInstance(this).showBanner(adsLayout, this, R.id.adViewAppodealChangeLocation);
            AdManager.getInstance(this).cache();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_changelocation, menu);
        // Kept so that searches and map picks can toggle the done item.
        this.menu = menu;
        return true;
    }

    /**
     * Each lifecycle override forwards to the map view and swallows any exception it throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mapView != null)
                mapView.onDestroy();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapView != null)
                mapView.onLowMemory();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen without saving.
        if (id == android.R.id.home) {

            ListenerRegistry.removeListener(ChangeLocationActivity.this);
            finish();
        } else if (id == R.id.action_done) {

            // With no location, done just closes like Up.
            if (location != null) {

                // A point was picked on the map but its name is still being looked up
                if (location.getLatitude() != 0 && location.getLongitude() != 0 && location.getLocationName() == null) {


                    // The dialog only informs the user; nothing is queued, so done must be pressed
                    // again after the name arrives.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                            .setTitle(getString(R.string.please_wait));
                    builder.setMessage(getString(R.string.attempting_to_locate_location))
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });


                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    OkHttpClient httpClient = new OkHttpClient();

                    // The coordinates go out as query parameters; the JSON reply is expected to
                    // hold a timeZoneId string.
                    Request request = new Request.Builder().url("https://api.example/app-apis/data/t.php?la=" + location.getLatitude() + "&lo=" + location.getLongitude() + "&a=3").build();


                    // This indeterminate dialog stays up until finishIfValidated dismisses it.
                    progressDialog = ProgressDialog.show(this, getString(R.string.validating_location), getString(R.string.loading), true);
                    // Complete starts false for this request, and requested is set before the call
                    // is queued.
                    validationComplete = false;
                    validationRequested = true;
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure still counts as complete, so the location is saved
                            // as it is and the screen closes.
                            validationComplete = true;
                            finishIfValidated();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A body cut short counts as a failed request.
                            String json = NetworkUtils.bodyOrFailure(this, call, response);
                            if (json == null) {
                                return;
                            }
                            try {
                                // A missing key or bad JSON throws and is logged; the location is
                                // then saved with whatever timezone it already had.
                                JSONObject data = new JSONObject(json);
                                String timeZoneId = data.getString("timeZoneId");
                                location.setTimezone(timeZoneId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                // Closed after the body has been read, then completion is marked.
                                response.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            validationComplete = true;
                            finishIfValidated();
                        }
                    });


                }
            } else {
                ListenerRegistry.removeListener(this);
                finish();
            }
        }

        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Paired with startTimers in onResume.
        AuroraDataSync.stopTimers();

        try {
            if (mapView != null)
                mapView.onPause();
        } catch (Exception ex) {
        }

        try {
            AdManager.getInstance(this).pause(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Restarted on every resume and stopped again in onPause.
        AuroraDataSync.startTimers(this);

        try {
            // The banner is requested again on each resume, as well as in onCreate.
            adsLayout = findViewById(R.id.ads);


            try {
                AdManager.getInstance(this).showBanner(adsLayout, this, R.id.adViewAppodealChangeLocation);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mapView != null)
                mapView.onResume();
        } catch (Exception ex) {
        }

        try {
            AdManager.getInstance(this).resume(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map's state goes into a copy of outState and is stored under the key that onCreate
        // reads back.
        Bundle mapViewBundle = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewBundle);
        outState.putBundle("mapViewSaveState", mapViewBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // A null map view throws here, and the exception is ignored.
            mapView.onStart();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            mapView.onStop();
        } catch (Exception ex) {
        }
    }

}
