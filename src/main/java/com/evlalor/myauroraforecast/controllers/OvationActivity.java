/*
 * Displays a vertical RecyclerView of forecast images built once in onCreate as ForecastImage
 * entries handed to SunImageAdapter, alongside a banner ad. An up button closes the screen.
 * onPause stops the sync timers and pauses ads, and onResume restarts both and has the adapter
 * rebind its rows.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.myauroraforecast.models.ForecastImage;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;
import java.util.Locale;

import adapters.SunImageAdapter;
import app.aurora.sync.AdManager;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ForecastRepository;

/**
 * Shows four images, ids 17 to 20. Their URLs depend on screen size, host and tile server.
 */
public class OvationActivity extends AppCompatActivity {

	private ArrayList<ForecastImage> images;
	private SunImageAdapter adapter;
	private RecyclerView recyclerView;
	private RelativeLayout adContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (getResources().getBoolean(R.bool.portrait_only)){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		setContentView(R.layout.activity_ovation);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try {
				adContainer = findViewById(R.id.ads);
			// Shows the banner and preloads further ads. Any failure is only logged, so the rest
			// of the screen still builds.
			AdManager.getInstance(this).showBanner(adContainer, this, R.id.adViewAppodealOvation);
											AdManager.getInstance(this).preload();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
							getWindow().setStatusBarColor(Color.BLACK);

		// Enables the up arrow, which onOptionsItemSelected handles by finishing the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		recyclerView = findViewById(R.id.listView);
		adContainer = findViewById(R.id.ads);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		if (adapter == null) {
			images = new ArrayList<>();

			float scale = getResources().getDisplayMetrics().density;
			// Size is "1024x2" on large or extra-large screens or at density 2.5 and above,
			// otherwise "1024x1". E.g. a normal-size phone at density 2.0 gets 1024x1, and one at
			// 3.0 gets 1024x2.
			boolean isLargeTablet =
					(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
							>= Configuration.SCREENLAYOUT_SIZE_LARGE;
			boolean isHighDensity= (scale >= 2.5);
			String size = "1024x2";
			if (!isLargeTablet && !isHighDensity) {
				size = "1024x1";
			}

			String baseURL = "https://www.forecastapps.example/app-apis/aurora/";
			// The host switch affects only the query form of the URL below. The tile-server-2 form
			// uses its own fixed host.
			if (AuroraDataSync.isUsingBackupHost()){
				baseURL = "https://www.forecastapps-mirror.example/app-apis/aurora/";
			}

			String imgURL = baseURL + "get-images.php";
			String[] imageIds = {"17","18","19","20"};
			for (String imageId : imageIds) {
				ForecastImage forecastImage = new ForecastImage();
				// Each id is stored on the image as an int and used as its string form in the URL.
				forecastImage.setImageID(Integer.parseInt(imageId));
				// Tile server 2 uses a static file path. Any other server uses the get-images.php
				// query, e.g. "get-images.php?id=17&size=1024x1" after the base URL.
				if (ForecastRepository.getTileServer() == 2) {
					forecastImage.setImageURL(
						String.format(Locale.US,
							"https://forecastapps-images.example/app-images/aurora/%s/%s.jpg",
							size, imageId));
				} else {
					forecastImage.setImageURL(
						String.format(Locale.US,
							"%s?id=%s&size=%s",
							imgURL, imageId, size));
				}
				images.add(forecastImage);
			}
			adapter = new SunImageAdapter(this, images);
		}
		recyclerView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only the home (up) item closes the screen. Every item is still passed to the superclass.
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sync timers stop while this screen is hidden and restart in onResume.
		AuroraDataSync.stopTimers();
		try { AdManager.getInstance(this).pause(this); } catch(Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void onResume() {
		super.onResume();
		AuroraDataSync.startTimers(this);
		if (adapter != null) {
			// Rebinds every row when the screen returns to the foreground.
			adapter.notifyDataSetChanged();
		}
		try { AdManager.getInstance(this).resume(this); } catch(Exception ex) { ex.printStackTrace(); }
	}
}
