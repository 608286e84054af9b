/*
 * On any broadcast it receives, schedules NotificationService as unique periodic work every 4
 * hours under a fixed name, with linear 10-second backoff.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

public class NotificationServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
				try { WorkManager workManager = WorkManager.getInstance(context); String TAG = "com.forecastapps.myauroraforecastpro_NotificationService"; PeriodicWorkRequest updateWorkRequest = new PeriodicWorkRequest.Builder(NotificationService.class, 4, TimeUnit.HOURS)
					.addTag(TAG)
					.setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
					.build();
				// REPLACE cancels any schedule already under this name and starts a new one, so
				// repeated broadcasts never stack duplicate workers but do restart the 4-hour
				// timing.
				workManager.enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, updateWorkRequest); } catch(Exception ex) { ex.printStackTrace(); }

	}
}
