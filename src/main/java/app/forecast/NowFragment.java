/*
 * Shows the current aurora outlook: a Kp heading, a subtitle giving the probability for the chosen
 * place, and cards that open the map, best-location and webcam screens. The fragment registers
 * with ListenerRegistry in onActivityCreated, and both listener callbacks lead into
 * updateProbability, which rewrites the views from ForecastRepository values on the host's UI
 * thread. Places are resolved in a fixed order: the saved custom location, then the current
 * location, then the device location, all read from CountryCodeProvider. Each fragment lifecycle
 * callback forwards to the embedded MapView by hand. The static flags are shared by every instance
 * in the process, so they outlive a single fragment.
 */
package app.forecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.evlalor.myauroraforecast.controllers.AuroraMapActivity;
import com.evlalor.myauroraforecast.controllers.BestLocationActivity;
import com.evlalor.myauroraforecast.controllers.ChangeLocationActivity;
import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.controllers.PermissionConsentActivity;
import com.evlalor.myauroraforecast.controllers.ProUpgradeActivity;
import com.evlalor.myauroraforecast.controllers.SettingsActivity;
import com.evlalor.myauroraforecast.controllers.WebcamActivity;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ReportedViewing;
import com.evlalor.myauroraforecastpro.R;

import java.util.List;
import java.util.Locale;

import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ConsentHelper;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.NetworkUtils;
import app.aurora.sync.RatingPrompt;
import app.aurora.sync.SettingsPrefs;
import app.aurora.sync.StatsPrefsName;

/**
 * Receives onDataUpdated and onLocationUpdated from ListenerRegistry. It is added to the registry
 * in onActivityCreated and removed in onDestroy.
 */
public class NowFragment extends Fragment implements ListenerRegistry.Listener {

    /**
     * The saved custom location, or null when the device's own position is used. It chooses the
     * subtitle template, the hemisphere label and the place name that is shown.
     */
    private CustomLocation location;
    /**
     * Set to true once updateProbability has filled in every view without throwing.
     */
    private boolean dataLoaded;
    private int pendingCount = 0;
    /**
     * The view references from here down to the cards are assigned in onCreateView and set to null
     * in onDestroyView, so they are null before the first view exists and after it is torn down.
     */
    private View rootView;
    private TextView kpText;
    private TextView subtitleText;
    private MapView mapView;
    private CardView mapCard;
    private CardView bestCard;
    private CardView webcamCard;
    /**
     * The host activity when it is a MainActivity. It is cleared in onDestroy, and the code that
     * runs later reads it again, so it may find null.
     */
    private MainActivity activity;
    private CardView detailsCard;

    /**
     * Stays false until the first updateProbability run. That run sets it and rebuilds the menu so
     * the share and report items appear. Because the field is static, later instances in the same
     * process show those items at once.
     */
    private static boolean optionsMenuInvalidated = false;
    /**
     * Records that the preview map has been centred on a known place. updateProbability reads it
     * so that it centres the map at most once after a place becomes known late.
     */
    private static boolean cameraMoved = false;
    /**
     * Recomputed each time onActivityCreated runs. It is true when no custom, current or device
     * location existed at that moment.
     */
    private static boolean noLocationKnown = false;
    /**
     * Ensures the consent screen is launched at most once per process, even if the fragment is
     * created again before consent is given.
     */
    private static boolean consentShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_now, menu);

        MenuItem item = menu.findItem(R.id.action_pro);
        item.setVisible(false);

        item = menu.findItem(R.id.share);
        item.setVisible(optionsMenuInvalidated);

        item = menu.findItem(R.id.reportViewing);
        item.setVisible(optionsMenuInvalidated);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.settings:
                intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.reportViewing:
                showReportDialog();
                break;
            case R.id.share:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The chance label comes from Kp thresholds. For example, 4.5 gives high, 3.2
                // gives medium and 2.9 gives low. The not-loaded value -999 also falls through to
                // low.
                String chance = getString(R.string.low);

                if (ForecastRepository.getKpIndex() >= 4) {
                    chance = getString(R.string.high);
                } else if (ForecastRepository.getKpIndex() >= 3) {
                    chance = getString(R.string.medium);
                }

                String lights = getString(R.string.northern_lights);

                // update for southern hemisphere viewers :)
                if (location != null) {
                    if (location.getLatitude() < 0) {
                        lights = getString(R.string.southern_lights);
                    }
                } else {
                    if (CountryCodeProvider.getCurrentLocation() != null) {
                        if (CountryCodeProvider.getCurrentLocation().getLatitude() < 0) {
                            lights = getString(R.string.southern_lights);
                        }
                    }
                }

                String text;
                // A negative probability means it has not been computed, and then the text gives
                // only the chance. Otherwise a custom place is named in the text, or else the
                // current-location template is used.
                if (ForecastRepository
                        .getProbability() >= 0) {
                    if (location != null) {
                        String placeName = "";
                        try {
                            // Keeps only the part before the first comma, so "Tromsø, Norway"
                            // becomes "Tromsø". If the name is null, the exception leaves
                            // placeName empty and the text is still built.
                            placeName = location.getLocationName().split(",")[0];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        text = String.format(getString(R.string.share_manual), ForecastRepository
                                .getProbability(), lights, placeName, chance);
                    } else {
                        text = String.format(getString(R.string.share_location), ForecastRepository
                                .getProbability(), lights, chance);
                    }
                } else {
                    text = String.format(getString(R.string.share_generic), chance);
                }

                // The hemisphere label is used both as the subject and, through
                // share_probability_title, in the chooser title.
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, lights);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(Intent.createChooser(intent, String
                        .format(getString(R.string.share_probability_title), lights)));
                break;
            case R.id.action_pro:
                try {
                    Intent proIntent = new Intent(activity, ProUpgradeActivity.class);
                    // Marks the upgrade screen as opened from the menu.
                    proIntent.putExtra("userInitiated", true);
                    startActivity(proIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_now, container, false);
        kpText = rootView.findViewById(R.id.title);
        subtitleText = rootView.findViewById(R.id.subtitle);
        mapView = rootView.findViewById(R.id.map);
        mapCard = rootView.findViewById(R.id.mapLayout);
        bestCard = rootView.findViewById(R.id.bestLayout);
        webcamCard = rootView.findViewById(R.id.webcams);
        detailsCard = rootView.findViewById(R.id.details);

        mapView.onCreate(savedInstanceState);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        ListenerRegistry.addListener(this);

        // Loaded before the Kp check below, because both the placeholder and updateProbability
        // choose their text from this field.
        location = CountryCodeProvider.getCustomLocation(activity);

        // check if we have a location saved of any type
        noLocationKnown = true;
        try {
            if (CountryCodeProvider.getCustomLocation(activity) != null) {
                noLocationKnown = false;
            } else if (CountryCodeProvider.getCurrentLocation() != null) {
                noLocationKnown = false;
            } else if (CountryCodeProvider.getDeviceLocation(activity) != null) {
                noLocationKnown = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -999 marks the Kp index as not yet loaded, and refreshLocation sets it to the same
        // value. Placeholder text is shown, and the cards stay hidden until updateProbability
        // makes them visible.
        if (ForecastRepository.getKpIndex() == -999) {
            kpText.setText(getString(R.string.checking_kp));

            if (location != null) {
                String placeName = "";
                try {
                    placeName = location.getLocationName().split(",")[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a custom location, the placeholder names the place, using the text before
                // the first comma.
                subtitleText.setText(String.format(getString(R.string.calculating_location), placeName));
            } else {
                subtitleText.setText(getString(R.string.calculating_normal));
                // Either fine or coarse permission counts as having location access.
                boolean hasLocationPermission = false;
                try {
                    hasLocationPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The permission message replaces the calculating text only when there is no
                    // permission and neither a device nor a custom location is stored.
                    if (subtitleText != null && !hasLocationPermission &&
                            CountryCodeProvider.getDeviceLocation(activity) == null &&
                            CountryCodeProvider.getCustomLocation(activity) == null) {
                        subtitleText.setText(R.string.location_permission_required);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mapCard.setVisibility(View.GONE);
            bestCard.setVisibility(View.GONE);
            webcamCard.setVisibility(View.GONE);
        } else {
            // The data is already loaded, for example when the view is recreated, so the views are
            // filled at once instead of waiting for a callback.
            onLocationUpdated();
        }

        // The details card asks whether to use the current location or a custom one.
        detailsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.location));
                builder.setMessage(getString(R.string.which_location)).setCancelable(
                        true).setPositiveButton(getString(R.string.current_location),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                try {
                                    // Choosing the current location clears both the field and the
                                    // saved custom location. refreshLocation must run after that,
                                    // because it reads the custom location again to pick its
                                    // branch.
                                    location = null;
                                    CountryCodeProvider.saveLocation(activity, null);
                                    refreshLocation();
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNeutralButton(getString(R.string.custom),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                try {
                                    dialog.dismiss();
                                    // Opens the custom-location screen. When the fragment resumes,
                                    // onResume calls refreshLocation if StatsPrefsName.isChanged()
                                    // returns true.
                                    Intent intent = new Intent(activity,
                                            ChangeLocationActivity.class);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The preview map is set up only when the network is available. Otherwise it stays blank,
        // although the cards below still open their screens.
        if (NetworkUtils.isNetworkAvailable(getActivity()) && mapView != null) {
            // The map view is not clickable or focusable, and its gestures are turned off below,
            // so it acts as a static preview whose taps go to the map click listener.
            mapView.setClickable(false);
            mapView.setFocusable(false);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    try {
                        // The settings value "satellite" selects satellite and "standard" selects
                        // normal. Any other value, including a failed lookup, results in hybrid.
                        // The lookup runs twice when the first comparison fails.
                        if (SettingsPrefs.getAuroraMapType(activity).equals("satellite")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        } else if (SettingsPrefs.getAuroraMapType(activity).equals("standard")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        } else {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    LatLng zoomLocation = null;
                    // Follows the same priority as elsewhere: custom, then current, then device.
                    // For example, with a custom place at 69.6, 18.9 the camera centres there at
                    // zoom level 7.
                    try {
                        if (CountryCodeProvider.getCustomLocation(activity) != null) {
                            CustomLocation custom = CountryCodeProvider.getCustomLocation(activity);
                            zoomLocation = new LatLng(custom.getLatitude(), custom.getLongitude());
                        } else if (CountryCodeProvider.getCurrentLocation() != null) {
                            zoomLocation = new LatLng(CountryCodeProvider.getCurrentLocation().getLatitude(), CountryCodeProvider.getCurrentLocation().getLongitude());
                        } else if (CountryCodeProvider.getDeviceLocation(activity) != null) {
                            zoomLocation = new LatLng(CountryCodeProvider.getDeviceLocation(activity).getLatitude(), CountryCodeProvider.getDeviceLocation(activity).getLongitude());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (zoomLocation != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(zoomLocation, 7));
                        // Set only when a position was found. Otherwise updateProbability may
                        // centre the map later, once a location is known.
                        cameraMoved = true;
                    }
                    // A tap on the map opens the same full map screen as the map card.
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            try {
                                Intent intent = new Intent(getActivity(), AuroraMapActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        bestCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), BestLocationActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webcamCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), WebcamActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mapCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), AuroraMapActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // show consent screen if no consent has been given
        if (!ConsentHelper.hasConsent(activity) && !consentShown) {
            consentShown = true;
            Intent consentIntent = new Intent(activity, PermissionConsentActivity.class);
            startActivity(consentIntent);
        }
    }

    private void showReportDialog() {

        Location userlocation = CountryCodeProvider.getCurrentLocation();
        CustomLocation customLocation = CountryCodeProvider.getCustomLocation(activity);
        String custom = "";
        if (customLocation != null) {
            // The custom coordinates are copied into a Location so that the non-null check below
            // covers both sources.
            userlocation = new Location("");
            userlocation.setLatitude(customLocation.getLatitude());
            userlocation.setLongitude(customLocation.getLongitude());
            if (customLocation.getLocationName() != null) {
                custom = customLocation.getLocationName();
            }
        }

        if (userlocation != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(getString(R.string.aurora_viewing_added_title));
            String speech = getString(R.string.aurora_viewing_question_subtitle);

            // The custom-place wording is used only when the custom location has a non-empty name.
            if (custom.length() > 0) {
                speech = String.format(getString(R.string.aurora_viewing_question_subtitle_custom), custom);
            }

            // Offers three answers. Yes submits a report; No only shows a follow-up message and
            // sends nothing here; the neutral answer just closes the dialog.
            builder.setMessage(speech)
                    .setCancelable(
                            true)
                    .setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    try {
                                        // Each step has its own try block, so a failure while
                                        // submitting still lets the dialog close.
                                        submitViewing();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog,
                                final int id) {
                            try {
                                AlertDialog.Builder thanksBuilder = new AlertDialog.Builder(activity);
                                thanksBuilder.setTitle(getString(R.string.aurora_viewing_added_title));
                                thanksBuilder.setMessage(getString(R.string.aurora_viewing_removed_subtitle))
                                        .setCancelable(
                                                true)
                                        .setPositiveButton(
                                                getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            final DialogInterface dialog,
                                                            final int id) {
                                                        try {
                                                            dialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                AlertDialog thanksAlert = thanksBuilder.create();
                                thanksAlert.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNeutralButton(getString(R.string.no_polite), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        final DialogInterface dialog,
                        final int id) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // create the popup
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Reached when neither a custom nor a current location is available.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.unable_to_add_viewing)).setCancelable(
                    true).setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void submitViewing() {
        // Shows progress, sends the report off the main thread, and then hides the progress and
        // shows the outcome on the UI thread.
        try {
            activity.showProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The host is kept, since onDestroy clears the activity field before the result may
        // arrive; its progress is hidden and the result shown all the same.
        final MainActivity host = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call stays off the main thread.
                    final boolean added = AuroraDataSync.sendViewingReport(host, false);
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Hides the progress before either result dialog is built, so the
                                // indicator does not stay on screen behind the dialog.
                                host.hideProgress();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (added) {
                                try {
                                    // The dialogs are built with host, not activity, because
                                    // activity may already be null by the time the result arrives.
                                    AlertDialog.Builder thanksBuilder = new AlertDialog.Builder(host);
                                    thanksBuilder.setTitle(host.getString(R.string.aurora_viewing_added_title));
                                    thanksBuilder.setMessage(host.getString(R.string.aurora_viewing_added_subtitle))
                                            .setCancelable(
                                                    true)
                                            .setPositiveButton(
                                                    host.getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                final DialogInterface dialog,
                                                                final int id) {
                                                            try {
                                                                dialog.dismiss();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                    AlertDialog thanksAlert = thanksBuilder.create();
                                    thanksAlert.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(host);
                                    builder.setTitle(host.getString(R.string.error));
                                    builder.setMessage(host.getString(R.string.unable_to_add_viewing_no_internet)).setCancelable(
                                            true).setPositiveButton(host.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog,
                                                                    final int id) {
                                                    try {
                                                        dialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.activity = null;
            ListenerRegistry.removeListener(this);
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView(){
        // Views are dropped with the view hierarchy so the fragment does not hold detached views.
        // The map is destroyed with its view; lifecycle calls that still reach mapView afterwards
        // are wrapped in try blocks.
        if (mapView != null) {
            mapView.onDestroy();
        }
        rootView = null;
        kpText = null;
        subtitleText = null;
        mapView = null;
        mapCard = null;
        bestCard = null;
        webcamCard = null;
        detailsCard = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mapView != null) {
                mapView.onResume();
            }

            if (StatsPrefsName.isChanged()) {
                refreshLocation();
            }
        } catch (Exception e) {
        }

        try {
            // This is requested whether or not the network was available when the view was
            // created. If mapView is null, the exception is printed and nothing else changes.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    try {
                        if (SettingsPrefs.getAuroraMapType(activity).equals("satellite")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        } else if (SettingsPrefs.getAuroraMapType(activity).equals("standard")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        } else {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {

        try {
            // The map writes its state into the same bundle before the fragment's own state is
            // saved. A null mapView is ignored.
            mapView.onSaveInstanceState(outState);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarded to the map. Failures, including a null mapView, are ignored.
        try {
            mapView.onStart();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataUpdated() {
        updateProbability(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwarded to the map. Failures are ignored.
        try {
            mapView.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onLocationUpdated() {
        updateProbability(true);
    }

    public void refreshLocation() {

        try {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    // Uses the same custom, current, device order as the initial setup, at zoom
                    // level 7.
                    LatLng zoomLocation = null;
                    try {
                        if (CountryCodeProvider.getCustomLocation(activity) != null) {
                            CustomLocation custom = CountryCodeProvider.getCustomLocation(activity);
                            zoomLocation = new LatLng(custom.getLatitude(), custom.getLongitude());
                        } else if (CountryCodeProvider.getCurrentLocation() != null) {
                            zoomLocation = new LatLng(CountryCodeProvider.getCurrentLocation().getLatitude(), CountryCodeProvider.getCurrentLocation().getLongitude());
                        } else if (CountryCodeProvider.getDeviceLocation(activity) != null) {
                            zoomLocation = new LatLng(CountryCodeProvider.getDeviceLocation(activity).getLatitude(), CountryCodeProvider.getDeviceLocation(activity).getLongitude());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (zoomLocation != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(zoomLocation, 7));
                            cameraMoved = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resetting to -999 means a view created before new data arrives shows the placeholder
        // again.
        ForecastRepository.setKpIndex(-999);

        CustomLocation custom = CountryCodeProvider.getCustomLocation(activity);
        // A saved custom location becomes the field's value before the data fetch is retried, so
        // later updates name that place.
        if (custom != null) {
            location = custom;
            AuroraDataSync.retryFetchAuroraData();
            String placeName = "";
            try {
                placeName = custom.getLocationName().split(",")[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dialog receives the short place name, the text before the first comma.
            RatingPrompt.showSpecificNotificationDialog(activity, placeName);
            subtitleText.setText(getString(R.string.recalculating_probability));
        } else {
            // With no custom location, the last known position and the location state are cleared
            // before the location dialog is shown.
            CountryCodeProvider.clearLastKnownLocation();
            CountryCodeProvider.resetLocationState(activity);
            RatingPrompt.showLocationNotificationDialog(activity);
            subtitleText.setText(getString(R.string.recalculating_probability));
            boolean hasLocationPermission = false;
            try {
                hasLocationPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Shows the same permission message as onActivityCreated, under the same three
                // conditions.
                if (subtitleText != null && !hasLocationPermission &&
                        CountryCodeProvider.getDeviceLocation(activity) == null &&
                        CountryCodeProvider.getCustomLocation(activity) == null) {
                    subtitleText.setText(R.string.location_permission_required);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs in both branches, after the location state has been updated.
        AuroraDataSync.scheduleViewingReport(activity, false);
    }

    public void updateProbability(final boolean recheck) {

        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            // Only the first call in the process rebuilds the menu, since the flag
                            // is static.
                            if (!optionsMenuInvalidated) {
                                optionsMenuInvalidated = true;
                                activity.invalidateOptionsMenu();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // A non-negative probability selects one of the probability texts. A
                            // negative one falls back to the calculating text and the permission
                            // hint.
                            if (ForecastRepository.getProbability() >= 0) {
                                String lights = getString(R.string.northern_lights);

                                // update for southern hemisphere viewers :)
                                if (location != null) {
                                    if (location.getLatitude() < 0) {
                                        lights = getString(R.string.southern_lights);
                                    }
                                    String placeName = "";
                                    try {
                                        placeName = location.getLocationName().split(",")[0];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String format = getString(R.string.probability_location_big_chance);
                                    // An empty template disables the high-probability wording
                                    // below.
                                    if (format == null) {
                                        format = "";
                                    }

                                    boolean userViewing = false;

                                    // is the location inside the area of any reported viewing
                                    final List<ReportedViewing> reportedViewings = ForecastRepository.getReportedViewings();
                                    // Each report covers a box of plus or minus its radius around
                                    // its centre. For example, a centre at 65, 20 with radii 2 and
                                    // 5 spans latitudes 63 to 67 and longitudes 15 to 25, so a
                                    // place at 64.1, 18 matches. The first match ends the loop.
                                    for (ReportedViewing viewing : reportedViewings) {
                                        double minLatitude = viewing.getLatitude() - viewing.getRadiusLatitude();
                                        double maxLatitude = viewing.getLatitude() + viewing.getRadiusLatitude();
                                        double minLongitude = viewing.getLongitude() - viewing.getRadiusLongitude();
                                        double maxLongitude = viewing.getLongitude() + viewing.getRadiusLongitude();

                                        if (location.getLatitude() >= minLatitude && location.getLatitude() <= maxLatitude && location.getLongitude() >= minLongitude && location.getLongitude() <= maxLongitude) {
                                            userViewing = true;
                                            break;
                                        }
                                    }

                                    // The texts are checked in priority order. A probability of 40
                                    // or more with a non-empty template wins, then nearby reports,
                                    // then the NOAA-low text, then the plain text. So 55 uses the
                                    // high wording even when reports are nearby.
                                    if (format.length() > 0 && ForecastRepository.getProbability() >= 40) {
                                        subtitleText.setText(String.format(format, ForecastRepository.getProbability(), lights, placeName));
                                    } else if (userViewing) {
                                        subtitleText.setText(String.format(getString(R.string.probability_location_users_nearby), ForecastRepository.getProbability(), placeName));
                                    } else if (ForecastRepository.isNoaaLow()) {
                                        subtitleText.setText(String.format(getString(R.string.probability_location_noaa_low), ForecastRepository.getProbability(), placeName));
                                    } else {
                                        subtitleText.setText(String.format(getString(R.string.probability_location), ForecastRepository.getProbability(), lights, placeName));
                                    }
                                } else {
                                    // Without a custom location, the hemisphere and the nearby
                                    // check both use the current location. When that is null, the
                                    // label stays northern and no reports are checked. These texts
                                    // use the default locale and include no place name.
                                    String format = "";
                                    if (CountryCodeProvider.getCurrentLocation() != null) {
                                        if (CountryCodeProvider.getCurrentLocation().getLatitude() < 0) {
                                            lights = getString(R.string.southern_lights);
                                        }
                                    }

                                    format = getString(R.string.probability_current_big_chance);
                                    if (format == null) {
                                        format = "";
                                    }

                                    boolean userViewing = false;

                                    if (CountryCodeProvider.getCurrentLocation() != null) {
                                        final Location viewerLocation = CountryCodeProvider.getCurrentLocation();
                                        final List<ReportedViewing> reportedViewings = ForecastRepository.getReportedViewings();
                                        for (ReportedViewing viewing : reportedViewings) {
                                            double minLatitude = viewing.getLatitude() - viewing.getRadiusLatitude();
                                            double maxLatitude = viewing.getLatitude() + viewing.getRadiusLatitude();
                                            double minLongitude = viewing.getLongitude() - viewing.getRadiusLongitude();
                                            double maxLongitude = viewing.getLongitude() + viewing.getRadiusLongitude();

                                            if (viewerLocation.getLatitude() >= minLatitude && viewerLocation.getLatitude() <= maxLatitude && viewerLocation.getLongitude() >= minLongitude && viewerLocation.getLongitude() <= maxLongitude) {
                                                userViewing = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Uses the same priority order as the custom-location branch,
                                    // with the threshold of 40.
                                    if (format.length() > 0 && ForecastRepository.getProbability() >= 40) {
                                        subtitleText.setText(String.format(Locale.getDefault(), format, ForecastRepository.getProbability(), lights));
                                    } else if (userViewing) {
                                        subtitleText.setText(String.format(Locale.getDefault(), getString(R.string.probability_current_users_nearby), ForecastRepository.getProbability()));
                                    } else if (ForecastRepository.isNoaaLow()) {
                                        subtitleText.setText(String.format(Locale.getDefault(), getString(R.string.probability_current_noaa_low), ForecastRepository.getProbability()));
                                    } else {
                                        subtitleText.setText(String.format(Locale.getDefault(), getString(R.string.probability_current), ForecastRepository.getProbability(), lights));
                                    }
                                }

                                // Centres the map once a location turns up that was unknown when
                                // the view was created. cameraMoved is set before the asynchronous
                                // request, so later updates do not queue another one.
                                if (!cameraMoved && noLocationKnown) {
                                    try {
                                        // Any one of the three sources is enough, and the callback
                                        // below picks the first non-null one in the usual order.
                                        if (CountryCodeProvider.getCustomLocation(activity) != null ||
                                                CountryCodeProvider.getCurrentLocation() != null ||
                                                CountryCodeProvider.getDeviceLocation(activity) != null) {
                                            cameraMoved = true;
                                            mapView.getMapAsync(new OnMapReadyCallback() {
                                                @Override
                                                public void onMapReady(GoogleMap googleMap) {
                                                    LatLng zoomLocation = null;
                                                    try {
                                                        if (CountryCodeProvider.getCustomLocation(activity) != null) {
                                                            CustomLocation custom = CountryCodeProvider.getCustomLocation(activity);
                                                            zoomLocation = new LatLng(custom.getLatitude(), custom.getLongitude());
                                                        } else if (CountryCodeProvider.getCurrentLocation() != null) {
                                                            zoomLocation = new LatLng(CountryCodeProvider.getCurrentLocation().getLatitude(), CountryCodeProvider.getCurrentLocation().getLongitude());
                                                        } else if (CountryCodeProvider.getDeviceLocation(activity) != null) {
                                                            zoomLocation = new LatLng(CountryCodeProvider.getDeviceLocation(activity).getLatitude(), CountryCodeProvider.getDeviceLocation(activity).getLongitude());
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        if (zoomLocation != null) {
                                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(zoomLocation, 7));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Shown while the probability is still negative. The permission
                                // hint can replace it, under the same conditions as in
                                // onActivityCreated.
                                subtitleText.setText(R.string.calculating_normal);
                                boolean hasLocationPermission = false;
                                try {
                                    hasLocationPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (subtitleText != null && !hasLocationPermission &&
                                            CountryCodeProvider.getDeviceLocation(activity) == null &&
                                            CountryCodeProvider.getCustomLocation(activity) == null) {
                                        subtitleText.setText(R.string.location_permission_required);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The Kp index is shown with two decimals after the label. For
                            // example, 4.333 becomes "4.33". This line runs in both branches.
                            kpText.setText(String.format(Locale.getDefault(), "%s %.2f", getString(R.string.kp_index), ForecastRepository.getKpIndex()));
                            // The cards hidden by the placeholder in onActivityCreated become
                            // visible at this point.
                            mapCard.setVisibility(View.VISIBLE);
                            bestCard.setVisibility(View.VISIBLE);
                            webcamCard.setVisibility(View.VISIBLE);

                            dataLoaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            this.activity = (MainActivity) activity;
        }
    }
}
