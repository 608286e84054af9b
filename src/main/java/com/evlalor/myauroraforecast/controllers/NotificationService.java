/*
 * A WorkManager worker that keeps one low-power fused location subscription alive and forwards
 * each fix to CountryCodeProvider. The client, request, callback and last-update time are static,
 * so successive worker runs share them. doWork re-registers only when no client exists or nothing
 * has happened for 24,000,000 ms (400 minutes), removing the old callback first. Each run then
 * waits and reports success.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import app.aurora.sync.CountryCodeProvider;

public class NotificationService extends Worker {

	private static LocationRequest locationRequest;
	private static FusedLocationProviderClient locationClient;
	private static LocationCallback locationCallback;
		/**
		 * Set both when updates are requested and on each delivered fix, so the staleness window
		 * in doWork counts from whichever came last.
		 */
		private static long lastUpdateTime;
	private Context context;

		private void requestLocation(final Context host) {

		lastUpdateTime = System.currentTimeMillis();
		locationClient = LocationServices.getFusedLocationProviderClient(host);

		locationRequest = LocationRequest.create();
		// The preferred interval is 5,760,000 ms (96 minutes), the fastest 1,440,000 ms (24
		// minutes), and fixes may be batched for up to 11,520,000 ms (192 minutes).
		locationRequest.setInterval(12 * 60 * 1000 * 8);
		locationRequest.setFastestInterval(3 * 60 * 1000 * 8);
		locationRequest.setMaxWaitTime(24 * 60 * 1000 * 8);
		locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

		locationCallback = new LocationCallback(){
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				Location location = locationResult.getLastLocation();

				try {
					CountryCodeProvider.updateLocation(location, host, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				lastUpdateTime = System.currentTimeMillis();
			}
		};
		try {
			// Callbacks run on the main looper, not on the worker thread, so they can arrive after
			// doWork returns. A SecurityException, as thrown without location permission, is only
			// logged like any other failure.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public NotificationService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
	}

	@Override
	public ListenableWorker.Result doWork() {
				// E.g. if the last update was 7 hours ago, 25,200,000 ms exceeds 24,000,000 ms, so
				// the old subscription is dropped and a new one requested.
				if (locationClient == null || lastUpdateTime <= System.currentTimeMillis() - 24000000L)	{
			try {
				if (locationClient != null) {
					locationClient.removeLocationUpdates(locationCallback);
					locationClient = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				requestLocation(context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			// Wait 9 seconds before finishing the work
			Thread.sleep(9000);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

			// Success is returned whatever happened above, so WorkManager never retries this work
			// under its backoff policy.
			return ListenableWorker.Result.success();
	}
}
