/*
 * Shows the best viewing spots and user-reported aurora sightings as map markers and as a list
 * sorted by distance from the user, and lets the user report a sighting. Items come from
 * ForecastRepository. refreshMarkers runs once at creation and again on the UI thread whenever
 * ListenerRegistry calls onDataUpdated or onLocationUpdated. Each refresh compares the
 * repository's unique IDs with overlays kept in id-keyed maps, removes vanished ones, adds new
 * ones and rebuilds the list. The first filled list also frames the camera once, after layout.
 * Sighting markers are hidden at zoom 7 and above on refresh and on every camera move, while their
 * red rectangles stay visible.
 */
package com.evlalor.myauroraforecast.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.evlalor.myauroraforecast.models.BestLocation;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ReportedViewing;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import adapters.BestLocationListAdapter;
import app.aurora.sync.AdManager;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.NetworkUtils;

/**
 * Implements ListenerRegistry.Listener so the registry can push data and location changes. Every
 * read or write of the marker, polygon and item maps below happens on the UI thread, either
 * through runOnUiThread or inside map callbacks, so the maps need no locking.
 */
public class BestLocationActivity extends AppCompatActivity implements ListenerRegistry.Listener {

    /**
     * Best-location markers keyed by unique ID. Each marker's tag holds the BestLocation it shows,
     * so a stale marker can be traced back to its id when it is removed.
     */
    private HashMap<String, Marker> bestLocationMarkers = new HashMap<>();
    /**
     * Sighting markers keyed by unique ID, each tagged with its ReportedViewing. Their alpha is
     * switched between 0 and 1 by zoom level in three places in this class.
     */
    private HashMap<String, Marker> reportedViewingMarkers = new HashMap<>();
    /**
     * Snapshot of the repository's best locations from the last refresh that reached the map.
     * refreshMarkers compares it against the repository to decide whether to redraw, and builds
     * markers and list items from it.
     */
    private HashMap<String, BestLocation> bestLocationsById = new HashMap<>();
    /**
     * Snapshot of the repository's sightings from the last refresh that reached the map, used the
     * same way as the best-location snapshot.
     */
    private HashMap<String, ReportedViewing> reportedViewingsById = new HashMap<>();
    /**
     * One clickable rectangle per sighting, keyed by the same id as its marker and tagged with the
     * ReportedViewing. The polygon click listener uses that tag to find the matching marker.
     */
    private HashMap<String, Polygon> reportedViewingPolygons = new HashMap<>();
    private ListView listView;
    /**
     * Built over the initial listItems list. Later refreshes hand it a fresh list through setItems
     * rather than mutating the old one.
     */
    private BestLocationListAdapter adapter;
    /**
     * Set by the first refresh that fills the list. Camera framing after layout therefore happens
     * at most once for each activity instance.
     */
    private boolean initialLayoutDone;
    private MapView mapView;
    private ProgressBar progressBar;
    /**
     * Combined, distance-sorted sightings and best locations. It is replaced on every refresh, and
     * the framing step reads its first element as the nearest item.
     */
    private ArrayList<Object> listItems = new ArrayList<>();
    /**
     * Banner container. It is looked up again in onResume before the banner is re-attached.
     */
    private RelativeLayout adsLayout;

    /**
     * Asks the user to confirm a sighting at their location. It uses the custom location if one is
     * set, otherwise the current fix. The stored device location is not considered here.
     */
    private void askToReportViewing() {

        // May be null when no fix is known. A custom location, if set, overrides it below.
        Location dataCollectionLocation = CountryCodeProvider.getCurrentLocation();
        CustomLocation customLocation = CountryCodeProvider.getCustomLocation(this);

        String locationName = "";

        if (customLocation != null) {
            // A bare Location built from the custom coordinates replaces the fix. Only its
            // null-ness matters below; the location itself is not passed on to the send.
            dataCollectionLocation = new Location("");
            dataCollectionLocation.setLatitude(customLocation.getLatitude());
            dataCollectionLocation.setLongitude(customLocation.getLongitude());
            if (customLocation.getLocationName() != null) {
                locationName = customLocation.getLocationName();
            }
        }

        // Null here means there is neither a custom location nor a current fix. An error dialog is
        // shown and nothing is sent.
        if (dataCollectionLocation == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.unable_to_add_viewing))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            builder.create().show();

            return;
        }

        // Captured so the nested No listener can use the activity as its dialog context, because
        // `this` inside that listener is the anonymous class.
        final BestLocationActivity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.aurora_viewing_added_title));

        String questionSubTitle = getString(R.string.aurora_viewing_question_subtitle);

        // The subtitle names the place only when the custom location has a non-empty name. With no
        // custom location, or one without a name, the generic question is used.
        if (locationName.length() > 0) {
            questionSubTitle = String.format(getString(R.string.aurora_viewing_question_subtitle_custom), locationName);
        }

        // Three answers are offered. Yes submits the report. No shows a follow-up message dialog
        // and sends nothing. The neutral button only closes the dialog.
        builder.setMessage(questionSubTitle)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        try {
                            // Submit and dismiss are wrapped in separate try blocks, so an
                            // exception from submitViewing still lets the dialog close.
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
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        try {
                            // This builder shadows the outer one and is built with the captured
                            // activity as its context.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getString(R.string.aurora_viewing_added_title));
                            builder.setMessage(getString(R.string.aurora_viewing_removed_subtitle))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            builder.create().show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNeutralButton(getString(R.string.no_polite), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the progress bar and sends the report on a background thread. Back on the UI thread it
     * hides the bar and shows a success or no-internet dialog, depending on the boolean returned
     * by AuroraDataSync.sendViewingReport.
     */
    private void submitViewing() {
        try {
            showProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final BestLocationActivity activity = this;

        // The send runs on a plain background thread so the UI thread is not held up while it
        // works.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    // A false result is shown to the user as a connectivity failure in the else
                    // branch below.
                    final boolean sent = AuroraDataSync.sendViewingReport(activity, false);

                    // Dialogs and views may only be touched on the UI thread, so the result is
                    // posted back there before anything is shown.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                hideProgress();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (sent) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(getString(R.string.aurora_viewing_added_title));
                                    builder.setMessage(getString(R.string.aurora_viewing_added_subtitle))
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    try {
                                                        dialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    builder.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(getString(R.string.error));
                                    builder.setMessage(getString(R.string.unable_to_add_viewing_no_internet))
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    try {
                                                        dialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    builder.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    // An exception thrown by the send lands here, and then no UI callback is
                    // posted.
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Keeps the map overlays and the list in step with ForecastRepository. A quick check on the
     * calling thread skips all work when the id sets match. Otherwise the real work runs inside
     * getMapAsync: the snapshots are rebuilt, stale overlays removed, new ones added, and the list
     * sorted and handed to the adapter.
     */
    private void refreshMarkers() {

        // The refresh waits until both lists exist. Then a later onDataUpdated or
        // onLocationUpdated call retries.
        if (ForecastRepository.getBestLocations() == null || ForecastRepository.getReportedViewings() == null)
            return;

        try {
            // Fast path: equal counts plus every repository id already present means the two id
            // sets are identical, so nothing is redrawn. For example, 3 best locations and 2
            // sightings stored, against a repository with the same 5 ids, returns here. Only a
            // change in the id set triggers a redraw, so new field values under an old id are not
            // shown. Duplicate ids in a repository list keep the snapshot smaller than the list,
            // so the check fails and every call goes on to redraw.
            if (bestLocationsById.size() == ForecastRepository.getBestLocations().size() && reportedViewingsById.size() == ForecastRepository.getReportedViewings().size()) {

                boolean someMissing = false;

                for (BestLocation bestLocation : ForecastRepository.getBestLocations()) {
                    if (!bestLocationsById.containsKey(bestLocation.getUniqueID())) {
                        someMissing = true;
                        break;
                    }
                }

                for (ReportedViewing reportedViewing : ForecastRepository.getReportedViewings()) {
                    if (!reportedViewingsById.containsKey(reportedViewing.getUniqueID())) {
                        someMissing = true;
                        break;
                    }
                }

                if (someMissing == false)
                    return;

            }

            // Captured so the nested callbacks can pass the activity to CountryCodeProvider.
            final BestLocationActivity activity = this;


            // All map edits wait until the GoogleMap is ready. The snapshots are refilled inside
            // this callback, so the fast path always compares against the last refresh that
            // actually reached the map.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {

                    // Cleared and refilled rather than merged, so ids gone from the repository
                    // drop out. If a list holds the same id twice, the later item overwrites the
                    // earlier one.
                    bestLocationsById.clear();
                    reportedViewingsById.clear();

                    for (BestLocation bestLocation : ForecastRepository.getBestLocations())
                        bestLocationsById.put(bestLocation.getUniqueID(), bestLocation);

                    for (ReportedViewing reportedViewing : ForecastRepository.getReportedViewings())
                        reportedViewingsById.put(reportedViewing.getUniqueID(), reportedViewing);

                    // Stale overlays are collected first and removed afterwards. Removing from a
                    // HashMap while iterating its values view would throw
                    // ConcurrentModificationException.
                    ArrayList<Marker> toRemoveReportedViewing = new ArrayList<>();
                    ArrayList<Marker> toRemoveBestLocation = new ArrayList<>();
                    ArrayList<Polygon> toRemoveReportedViewingPolygons = new ArrayList<>();

                    // A best-location marker is stale when it has no tag, or when its tag's id is
                    // no longer in the fresh snapshot.
                    for (Marker marker : bestLocationMarkers.values())
                    {
                        if (marker.getTag() != null) {

                            BestLocation tag = (BestLocation)marker.getTag();

                            if (!bestLocationsById.containsKey(tag.getUniqueID()))
                                toRemoveBestLocation.add(marker);
                        }
                        else
                            toRemoveBestLocation.add(marker);
                    }


                    // Sighting markers go through the same staleness test against the sighting
                    // snapshot.
                    for (Marker marker : reportedViewingMarkers.values())
                    {
                        if (marker.getTag() != null) {

                            ReportedViewing tag = (ReportedViewing)marker.getTag();

                            if (!reportedViewingsById.containsKey(tag.getUniqueID()))
                                toRemoveReportedViewing.add(marker);
                        }
                        else
                            toRemoveReportedViewing.add(marker);
                    }


                    // Polygons are checked separately from markers, because a sighting's marker
                    // and rectangle are stored in different maps.
                    for (Polygon polygon : reportedViewingPolygons.values())
                    {
                        if (polygon.getTag() != null) {

                            ReportedViewing tag = (ReportedViewing)polygon.getTag();

                            if (!reportedViewingsById.containsKey(tag.getUniqueID()))
                                toRemoveReportedViewingPolygons.add(polygon);
                        }
                        else
                            toRemoveReportedViewingPolygons.add(polygon);
                    }

                    // Each removal loop drops the map entry by the tag's id and then takes the
                    // overlay off the map. The loops sit in separate try blocks, so a failure with
                    // one overlay kind does not skip the others.
                    try {
                        for (Marker marker : toRemoveBestLocation)
                        {
                            if (marker.getTag() != null) {
                                BestLocation tag = (BestLocation) marker.getTag();
                                bestLocationMarkers.remove(tag.getUniqueID());
                            }
                            marker.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        for (Marker marker : toRemoveReportedViewing)
                        {
                            if (marker.getTag() != null) {
                                ReportedViewing tag = (ReportedViewing) marker.getTag();
                                reportedViewingMarkers.remove(tag.getUniqueID());
                            }
                            marker.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        for (Polygon polygon : toRemoveReportedViewingPolygons)
                        {
                            if (polygon.getTag() != null) {
                                ReportedViewing tag = (ReportedViewing) polygon.getTag();
                                reportedViewingPolygons.remove(tag.getUniqueID());
                            }
                            polygon.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        // Only ids without a marker get a new one. Existing markers keep their
                        // position and title and just receive the fresh object as their tag.
                        for (BestLocation bestLocation : bestLocationsById.values())
                        {
                            if (!bestLocationMarkers.containsKey(bestLocation.getUniqueID())) {

                                LatLng position = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
                                // The snippet invites the user to get directions. Tapping the info
                                // window opens them through the listener set in onCreate, which
                                // uses the marker's position.
                                Marker marker = googleMap.addMarker(new MarkerOptions().title(bestLocation.getLocationName()).snippet(getString(R.string.view_directions_in_maps)).position(position));
                                marker.setTag(bestLocation);

                                bestLocationMarkers.put(bestLocation.getUniqueID(), marker);

                            } else {
                                bestLocationMarkers.get(bestLocation.getUniqueID()).setTag(bestLocation);
                            }
                        }

                    } catch (Exception m) {
                        m.printStackTrace();
                    }

                    try {

                        // Reported viewing markers are hidden when zoomed in
                        boolean tooFarZoomed = (googleMap.getCameraPosition().zoom >= 7);

                        // A new sighting marker starts with an alpha that matches the current
                        // zoom. For existing markers, alpha is left to the camera-move listener
                        // and the framing step.
                        for (ReportedViewing reportedViewing : reportedViewingsById.values()) {
                            if (!reportedViewingMarkers.containsKey(reportedViewing.getUniqueID())) {

                                LatLng position = new LatLng(reportedViewing.getLatitude(), reportedViewing.getLongitude());
                                Marker marker = googleMap.addMarker(new MarkerOptions().title(getString(R.string.user_reported_sightings)).snippet(getString(R.string.view_directions_in_maps)).position(position));
                                marker.setTag(reportedViewing);

                                if (tooFarZoomed)
                                    marker.setAlpha(0f);
                                else
                                    marker.setAlpha(1f);


                                reportedViewingMarkers.put(reportedViewing.getUniqueID(), marker);

                            } else {
                                reportedViewingMarkers.get(reportedViewing.getUniqueID()).setTag(reportedViewing);
                            }

                            // The rectangle is checked apart from the marker, so a sighting whose
                            // polygon alone is missing gets a new one without a duplicate marker.
                            if (!reportedViewingPolygons.containsKey(reportedViewing.getUniqueID())) {

                                double midLat = reportedViewing.getLatitude();
                                double midLon = reportedViewing.getLongitude();

                                double latitudeRadius = reportedViewing.getRadiusLatitude();
                                double longitudeRadius = reportedViewing.getRadiusLongitude();

                                // Builds an axis-aligned rectangle in degrees, with the corners
                                // listed in order around the edge. For example, a centre of 64.0,
                                // 21.0 with radii 0.5 and 1.0 gives the corners 63.5/20.0,
                                // 63.5/22.0, 64.5/22.0 and 64.5/20.0.
                                Polygon polygon = googleMap.addPolygon(new PolygonOptions()
                                        .clickable(true)
                                        .add(
                                                new LatLng(midLat - latitudeRadius, midLon - longitudeRadius),
                                                new LatLng(midLat - latitudeRadius, midLon + longitudeRadius),
                                                new LatLng(midLat + latitudeRadius, midLon + longitudeRadius),
                                                new LatLng(midLat + latitudeRadius, midLon - longitudeRadius)));

                                polygon.setTag(reportedViewing);

                                // The rectangle has no outline and a red fill at alpha 100 of 255,
                                // about 39% opaque. Unlike the markers, it stays visible at every
                                // zoom.
                                polygon.setStrokeWidth(0);
                                polygon.setStrokeColor(Color.argb(100, 255,0,0));
                                polygon.setFillColor(Color.argb(100, 255,0,0));

                                reportedViewingPolygons.put(reportedViewing.getUniqueID(), polygon);

                            } else {
                                reportedViewingPolygons.get(reportedViewing.getUniqueID()).setTag(reportedViewing);
                            }

                        }

                    } catch (Exception m) {
                        m.printStackTrace();
                    }


                    try {

                        // Sightings are added before best locations. Collections.sort is stable,
                        // so items at equal distance, or every item when there is no reference
                        // point, keep this order, with each group in HashMap iteration order.
                        ArrayList<Object> combinedList = new ArrayList<>();

                        combinedList.addAll(reportedViewingsById.values());
                        combinedList.addAll(bestLocationsById.values());

                        Location middleLocation = null;

                        // The reference point is the custom location if one is set, otherwise the
                        // current fix. The stored device location is not used for sorting.
                        if (CountryCodeProvider.getCustomLocation(activity) != null) {
                            middleLocation = new Location("");
                            CustomLocation customLocation = CountryCodeProvider.getCustomLocation(activity);
                            middleLocation.setLatitude(customLocation.getLatitude());
                            middleLocation.setLongitude(customLocation.getLongitude());
                        } else if (CountryCodeProvider.getCurrentLocation() != null) {
                            middleLocation = CountryCodeProvider.getCurrentLocation();
                        }

                        if (middleLocation != null) {

                            final Location finalMiddleLocation = middleLocation;

                            // For every comparison the comparator measures metres from the
                            // reference point with Location.distanceTo. Objects of any other class
                            // count as distance 0. For example, spots 12 km and 40 km away sort
                            // with the 12 km one first, whatever their type.
                            Collections.sort(combinedList, new Comparator<Object>() {
                                public int compare(Object s1, Object s2) {

                                    float distance1 = 0;
                                    float distance2 = 0;

                                    if (s1.getClass() == BestLocation.class) {
                                        Location tempLocation = new Location("");
                                        tempLocation.setLatitude(((BestLocation) s1).getLatitude());
                                        tempLocation.setLongitude(((BestLocation) s1).getLongitude());
                                        distance1 = finalMiddleLocation.distanceTo(tempLocation);
                                    } else if (s1.getClass() == ReportedViewing.class) {
                                        Location tempLocation = new Location("");
                                        tempLocation.setLatitude(((ReportedViewing) s1).getLatitude());
                                        tempLocation.setLongitude(((ReportedViewing) s1).getLongitude());
                                        distance1 = finalMiddleLocation.distanceTo(tempLocation);
                                    }

                                    if (s2.getClass() == BestLocation.class) {
                                        Location tempLocation = new Location("");
                                        tempLocation.setLatitude(((BestLocation) s2).getLatitude());
                                        tempLocation.setLongitude(((BestLocation) s2).getLongitude());
                                        distance2 = finalMiddleLocation.distanceTo(tempLocation);
                                    } else if (s2.getClass() == ReportedViewing.class) {
                                        Location tempLocation = new Location("");
                                        tempLocation.setLatitude(((ReportedViewing) s2).getLatitude());
                                        tempLocation.setLongitude(((ReportedViewing) s2).getLongitude());
                                        distance2 = finalMiddleLocation.distanceTo(tempLocation);
                                    }

                                    // Comparing the floats directly keeps sub-metre differences,
                                    // which an int cast of their difference would drop.
                                    if (distance1 < distance2)
                                        return -1;
                                    else if (distance1 > distance2)
                                        return 1;
                                    else
                                        return 0;
                                }
                            });
                        }

                        // The framing step below reads element 0 of this list as the nearest item.
                        // The adapter receives the same list object.
                        listItems = new ArrayList<>(combinedList);
                        adapter.setItems(listItems);

                        // Only the first refresh that reaches this point schedules camera framing.
                        // Later refreshes leave the user's camera where it is.
                        if (!initialLayoutDone)
                        {
                            initialLayoutDone = true;

                            // Framing waits for a global layout pass so the map view has a size
                            // when a bounds-with-padding camera update is applied.
                            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {

                                        @Override
                                        public void onGlobalLayout() {

                                            try {
                                                // The listener is removed on its first call, so the
                                                // framing runs once and not on every later layout
                                                // pass.
                                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // onGlobalLayout already runs on the UI thread, so
                                            // runOnUiThread executes this block at once.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {

                                                        mapView.getMapAsync(new OnMapReadyCallback() {
                                                            @Override
                                                            public void onMapReady(final GoogleMap googleMap) {

                                                                try {
                                                                    // The camera is framed only when at least one of the
                                                                    // custom, current or stored device locations exists.
                                                                    // Otherwise the map keeps its default camera.
                                                                    if (CountryCodeProvider.getCurrentLocation() != null || CountryCodeProvider.getDeviceLocation(activity) != null || CountryCodeProvider.getCustomLocation(activity) != null) {

                                                                        // Pixels of margin kept around the bounds when
                                                                        // fitting the camera.
                                                                        int padding = 100;
                                                                        boolean insideViewing = false;

                                                                        ReportedViewing nearestViewing = null;

                                                                        LatLng currentLatLng = null;

                                                                        // For framing the priority is custom, then current,
                                                                        // then stored. Stored is reached only when the first
                                                                        // two are null, which the check above guarantees is
                                                                        // non-null.
                                                                        if (CountryCodeProvider.getCustomLocation(activity) != null) {
                                                                            CustomLocation customLocation = CountryCodeProvider.getCustomLocation(activity);
                                                                            currentLatLng = new LatLng(customLocation.getLatitude(), customLocation.getLongitude());
                                                                        } else if (CountryCodeProvider.getCurrentLocation() != null)
                                                                            currentLatLng = new LatLng(CountryCodeProvider.getCurrentLocation().getLatitude(), CountryCodeProvider.getCurrentLocation().getLongitude());
                                                                        else {
                                                                            Location savedLocation = CountryCodeProvider.getDeviceLocation(activity);
                                                                            currentLatLng = new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude());
                                                                        }

                                                                        // The bounds start from the user's point and add the
                                                                        // nearest list item, so both end up on screen. With
                                                                        // an empty list the bounds hold only the user's
                                                                        // point.
                                                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                                        builder.include(currentLatLng);

                                                                        if (listItems.size() > 0) {
                                                                            Object curItem = listItems.get(0);

                                                                            if (curItem.getClass() == BestLocation.class) {
                                                                                builder.include(new LatLng(((BestLocation) curItem).getLatitude(), ((BestLocation) curItem).getLongitude()));
                                                                            } else if (curItem.getClass() == ReportedViewing.class) {
                                                                                nearestViewing = ((ReportedViewing) curItem);

                                                                                builder.include(new LatLng(nearestViewing.getLatitude(), nearestViewing.getLongitude()));

                                                                                double midLat = nearestViewing.getLatitude();
                                                                                double midLon = nearestViewing.getLongitude();

                                                                                double latitudeRadius = nearestViewing.getRadiusLatitude();
                                                                                double longitudeRadius = nearestViewing.getRadiusLongitude();

                                                                                double minLat = midLat - latitudeRadius;
                                                                                double maxLat = midLat + latitudeRadius;
                                                                                double minLon = midLon - longitudeRadius;
                                                                                double maxLon = midLon + longitudeRadius;

                                                                                // The inside test is inclusive on every edge. For
                                                                                // example, with a sighting centred at 64.0, 21.0 and
                                                                                // radii 0.5 and 1.0, a user at 64.2, 21.5 is inside,
                                                                                // because 63.5 ≤ 64.2 ≤ 64.5 and 20.0 ≤ 21.5 ≤ 22.0.
                                                                                if (currentLatLng.latitude >= minLat && currentLatLng.latitude <= maxLat && currentLatLng.longitude >= minLon && currentLatLng.longitude <= maxLon) {
                                                                                    insideViewing = true;
                                                                                } else {
                                                                                    // Outside the rectangle the sighting is cleared, so
                                                                                    // it is used only on the insideViewing path.
                                                                                    nearestViewing = null;
                                                                                }
                                                                            }
                                                                        }

                                                                        // When the user stands inside the nearest sighting's
                                                                        // rectangle, the camera zooms to 10 on the
                                                                        // sighting's centre instead of fitting bounds. At
                                                                        // zoom 10, which is above 7, the sighting markers
                                                                        // are hidden and the red rectangle shows the area.
                                                                        if (insideViewing) {
                                                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(nearestViewing.getLatitude(), nearestViewing.getLongitude()), 10));
                                                                        } else {
                                                                            LatLngBounds bounds = builder.build();

                                                                            CameraUpdate cameraUpdate = null;

                                                                            // If building the update with 100 px of padding
                                                                            // throws, it is retried once with 50 px. A second
                                                                            // failure falls to the outer catch, and the camera
                                                                            // stays where it was.
                                                                            try {
                                                                                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                                                            } catch (Exception e) {
                                                                                padding = 50;
                                                                                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                                                            }

                                                                            googleMap.moveCamera(cameraUpdate);
                                                                        }

                                                                    try {
                                                                        // After the camera jump, alpha is recomputed from
                                                                        // the new zoom so the markers match it straight
                                                                        // away.
                                                                        boolean updateTooFarZoomed = (googleMap.getCameraPosition().zoom >= 7);

                                                                        for (Marker marker : reportedViewingMarkers.values()) {
                                                                            if (marker.getTag() != null && marker.getTag().getClass() == ReportedViewing.class) {
                                                                                if (updateTooFarZoomed)
                                                                                    marker.setAlpha(0f);
                                                                                else
                                                                                    marker.setAlpha(1f);
                                                                            }
                                                                        }
                                                                    } catch (Exception mp) {
                                                                        mp.printStackTrace();
                                                                    }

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
                                        }
                                    });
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

    /**
     * Called on the UI thread from submitViewing before the send starts.
     */
    public void showProgress() {
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE, unlike INVISIBLE, also frees the space the bar takes in the layout.
     */
    public void hideProgress() {
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting to the UI thread lets the registry call this from any thread, since refreshMarkers
     * touches views and the map.
     */
    @Override
    public void onDataUpdated() {

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    refreshMarkers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When the ids are unchanged, the fast path in refreshMarkers returns early. A location change
     * alone therefore does not re-sort the list or move the camera.
     */
    @Override
    public void onLocationUpdated() {

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    refreshMarkers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The resource flag locks the screen to portrait on configurations that set it to
            // true.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_bestlocations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.listView);

        mapView = findViewById(R.id.map);

        progressBar = findViewById(R.id.progress_bar_loading);

        Window window = this.getWindow();
        // Sets an opaque light grey status bar for this screen.
        window.setStatusBarColor(0xFFCCCCCC);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // At this point the adapter and the field share one list object. After the first refresh
        // they are linked only through setItems.
        adapter = new BestLocationListAdapter(this, listItems);

        listView.setAdapter(adapter);

        // A list tap moves the camera: zoom 7 for a best location and zoom 10 for a sighting. Zoom
        // 7 reaches the level at which sighting markers are hidden.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                if (mapView != null) {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            // The item is read from the adapter at tap time, so the position
                            // matches the list the user saw even after listItems has been
                            // replaced.
                            Object curItem = adapter.getItems().get(position);
                            if (curItem.getClass() == BestLocation.class)
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(((BestLocation) curItem).getLatitude(), ((BestLocation) curItem).getLongitude()), 7));
                            else if (curItem.getClass() == ReportedViewing.class)
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(((ReportedViewing) curItem).getLatitude(), ((ReportedViewing) curItem).getLongitude()), 10));
                        }
                    });
                }
            }
        });

        // The map gets its onCreate call and its listeners only when a network is available. The
        // list, the banner and the first refresh are set up either way.
        if(NetworkUtils.isNetworkAvailable(this) && mapView != null) {
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {

                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    try {
                        // Throws SecurityException when location permission has not been granted.
                        // It is caught so the rest of the map setup still runs.
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    // Runs on each camera step, applying the zoom-7 rule to every sighting marker
                    // while the user pans or pinches.
                    googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                        @Override
                        public void onCameraMove() {

                            try {
                                boolean updateTooFarZoomed = (googleMap.getCameraPosition().zoom >= 7);

                                for (Marker marker: reportedViewingMarkers.values())
                                {
                                    if (marker.getTag() != null && marker.getTag().getClass() == ReportedViewing.class)
                                    {
                                        if (updateTooFarZoomed)
                                            marker.setAlpha(0f);
                                        else
                                            marker.setAlpha(1f);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

                        @Override
                        public void onInfoWindowClick(Marker marker) {

                            // Builds a directions link from the tapped marker's position, for best
                            // locations and sightings alike. %s on a double uses Double.toString,
                            // so the decimal point does not depend on the device locale.
                            String uri = String.format("https://maps.google.com/maps?daddr=%s,%s", marker.getPosition().latitude, marker.getPosition().longitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(uri));
                            startActivity(intent);

                        }});

                    // Tapping a rectangle opens the info window of the sighting marker with the
                    // same unique ID, found by scanning the marker map. If no marker matches,
                    // nothing is shown.
                    googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                        @Override
                        public void onPolygonClick(Polygon polygon) {
                            try {
                                if (polygon.getTag() != null && polygon.getTag().getClass() == ReportedViewing.class)
                                {
                                    ReportedViewing reportedViewingPolygon = (ReportedViewing)polygon.getTag();

                                    Marker foundMarker = null;

                                    for (Marker marker: reportedViewingMarkers.values())
                                    {
                                        if (marker.getTag() != null && marker.getTag().getClass() == ReportedViewing.class)
                                        {
                                            ReportedViewing reportedViewing = (ReportedViewing)marker.getTag();

                                            if (reportedViewingPolygon.getUniqueID().equals(reportedViewing.getUniqueID()))
                                            {
                                                foundMarker = marker;
                                                break;
                                            }
                                        }
                                    }

                                    if (foundMarker != null) {
                                        foundMarker.showInfoWindow();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            });
        }

        try {

            adsLayout = findViewById(R.id.ads);

            // Attaches the banner to the ads container and shows it. Failures are only logged, so
            // the screen still works without ads.
            AdManager.getInstance(this).attachBanner(adsLayout, this, R.id.adViewAppodealBestLocations);

            AdManager.getInstance(this).showBanner();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // First refresh. If the repository lists are not ready yet, it returns at once and the
            // listener callbacks retry later.
            refreshMarkers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered after the first refresh, so later updates arrive through onDataUpdated and
        // onLocationUpdated.
        ListenerRegistry.addListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the menu that holds the reportViewing item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_bestlocations, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // MapView needs its host's lifecycle events forwarded to it. This and the following
        // overrides each pass one event on.
        super.onDestroy();
        try {
            // Unregistered so no data callback reaches a destroyed activity.
            ListenerRegistry.removeListener(this);
            if (mapView != null)
                mapView.onDestroy();
        } catch (Exception e) {
        }
    }

    @Override
    public void onLowMemory() {
        // Forwards the low-memory signal so the map can release cached resources.
        super.onLowMemory();
        try {
            if (mapView != null)
                mapView.onLowMemory();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        // Home finishes the activity. There is no early return, so the id check below and the
        // super call still run.
        if (id == android.R.id.home)
            finish();

        if (id == R.id.reportViewing) {
            askToReportViewing();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sync timers are started in onResume and stopped here.
        AuroraDataSync.stopTimers();

        try {
            if (mapView != null)
                mapView.onPause();
        } catch (Exception e) {
        }

        try {
            AdManager.getInstance(this).onPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The data sync timers run only while this screen is in the foreground, paired with the
        // stop in onPause.
        AuroraDataSync.startTimers(this);

        try {

            // The banner is attached again on every resume, in addition to the attach done in
            // onCreate.
            adsLayout = findViewById(R.id.ads);

            try {
                AdManager.getInstance(this).attachBanner(adsLayout, this, R.id.adViewAppodealBestLocations);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
        }

        try {
            AdManager.getInstance(this).onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            // The map state is saved before super so it is stored in the same bundle.
            mapView.onSaveInstanceState(outState);
        } catch (Exception e) {

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // An exception from a missing or uncreated map is swallowed, so start-up continues.
            mapView.onStart();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwarded after super, the same as onStart. Failures are ignored.
        try {
            mapView.onStop();
        } catch (Exception e) {
        }
    }
}
