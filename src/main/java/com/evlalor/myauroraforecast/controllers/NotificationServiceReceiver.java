package com.evlalor.myauroraforecast.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import x0.c0_2;
import x0.g_2;
import x0.u_2;

public class NotificationServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
				// Each broadcast builds the 4-hour request again and passes it with the TAG string
				// and REPLACE. Any failure is printed, so onReceive never throws.
				try { c0_2 workManager = c0_2.d(context); String TAG = "com.forecastapps.myauroraforecastpro_NotificationService"; u_2 updateWorkRequest = new u_2.a_2(NotificationService.class, 4, TimeUnit.HOURS)
					.a(TAG)
					.i(x0.a_2.LINEAR, 10000, TimeUnit.MILLISECONDS)
					.b();
				workManager.c(TAG, g_2.REPLACE, updateWorkRequest); } catch(Exception ex) { ex.printStackTrace(); }

	}
}
