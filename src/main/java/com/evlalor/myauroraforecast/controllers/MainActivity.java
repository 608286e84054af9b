/*
 * Hosts the main forecast screen: a TabLayout kept in step with a ViewPager through
 * ForecastPagerAdapter, where selecting a tab moves the pager and swiping the pager moves the tab.
 * Index 2 holds either a clouds tab or a gallery tab. The choice depends on whether the saved or
 * detected location lies in a fixed latitude/longitude box, and the adapter's useAlternatePage
 * flag follows it. A tours tab is appended or dropped to follow a setting, which switches the
 * adapter between 4 and 5 pages. While registered with ListenerRegistry (onCreate to onDestroy),
 * location callbacks re-run the zone choice and data callbacks may show a notification dialog.
 * Lifecycle methods also start and stop sync timers, set the foreground flag and place a banner
 * ad.
 */
package com.evlalor.myauroraforecast.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecast.models.ForecastProbability;
import com.evlalor.myauroraforecastpro.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.aurora.sync.AdManager;
import app.aurora.sync.AnalyticsTracker;
import app.aurora.sync.AppLifecycleHelper;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.ConsentHelper;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.ForecastRepository;
import app.aurora.sync.ListenerRegistry;
import app.aurora.sync.NoOpHooks;
import app.aurora.sync.PreferencesBackup;
import app.aurora.sync.RatingPrompt;
import app.aurora.sync.SettingsPrefs;

public class MainActivity extends AppCompatActivity 
	implements ListenerRegistry.Listener {

	private TabLayout tabLayout;
	private AppBarLayout appBarLayout;
	private ForecastPagerAdapter pagerAdapter;
	private RelativeLayout adContainer;
	/**
	 * True while the clouds tab sits at index 2. onLocationUpdated rebuilds tabs only when a new
	 * result differs from this flag, so the flag must match the tab actually shown.
	 */
	private boolean inAuroraZone;
	/**
	 * Set on the first resume that has consent, so the delayed banner path runs once per activity
	 * instance. Later resumes show the banner immediately.
	 */
	private boolean adsRequested;
	/**
	 * Tracks whether the tours tab is in the layout, so onResume adds or removes it only when the
	 * setting and the layout disagree.
	 */
	private boolean flightTabAdded;
	/**
	 * Page count without the tours tab: three fixed tabs plus the clouds or gallery tab at index
	 * 2.
	 */
	private final int pageCount = 4;
		private ProgressBar progressBar;

	/**
	 * Only one of galleryTab and cloudsTab is in the layout at a time. onLocationUpdated removes
	 * one and creates a fresh instance of the other at index 2.
	 */
	private TabLayout.Tab galleryTab;
	private TabLayout.Tab cloudsTab;
	private TabLayout.Tab flightTab;
	/**
	 * Read by checkNotification. It is filled lazily from getIntent and replaced by onNewIntent,
	 * so a later notification launch is seen by the next check.
	 */
	private Intent intent;

		/**
		 * Acts only when the intent carries WAS_NOTIFIED. It picks the entry with the strictly
		 * highest probability: ties keep the earliest, and an empty or all-zero list yields none.
		 * If that value is at least 9, a dialog shows it with its short local time; e.g.
		 * probabilities 3, 12, 12 pick the first 12 and show the dialog. The extra is removed once
		 * any entry is picked, so the dialog appears at most once per intent. With no positive
		 * entry the extra stays and the check repeats on the next callback.
		 */
		private void checkNotification() {
		if (intent == null) {
			intent = getIntent();
		}
		try {
			if (intent.getBooleanExtra("WAS_NOTIFIED", false)) {
				ArrayList<ForecastProbability> forecastProbabilities = ForecastRepository.getProbabilities();
				ForecastProbability highestProbability = null;
				int highestProbabilityNumber = 0;
				for (ForecastProbability p : forecastProbabilities) {
					if (p.getProbability() > highestProbabilityNumber) {
						highestProbabilityNumber = p.getProbability();
						highestProbability = p;
					}
				}
				if (highestProbability != null) {
					// Remove the extra so it doesn't keep popping up
					intent.removeExtra("WAS_NOTIFIED");
				}
				// If we're in viewing range...
				if (highestProbabilityNumber >= 9) {
					// The dialog is built here but shown through runOnUiThread, so this method can
					// be reached from whichever thread delivers the listener callbacks.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.notifications_title);
					final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
					String message = String.format(
							Locale.getDefault(), getString(R.string.probability_location_notification),
							highestProbabilityNumber, df.format(highestProbability.getTime()));
					builder.setMessage(message)
							.setCancelable(true)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try {
										dialog.dismiss();
									}
									catch(Exception ex) {
										ex.printStackTrace();
									}
								}
							});
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								builder.create().show();
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Bounds are inclusive on all four sides. (62.0, -26.0) and (65.5, -18.0) are inside, while
	 * (61.9, -20.0) and (65.0, -10.5) are outside.
	 */
	private boolean isInAuroraZone(double latitude, double longitude) {
		// Created quick search polygon from lat 62 to lat 68 and long -11 to long -26
		if ((latitude >= 62 && latitude <= 68)
				&& (longitude >= -26 && longitude <= -11)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Both methods toggle the loading spinner. Any exception from the view is only logged.
	 */
	public void showProgress(){
				try { progressBar.setVisibility(View.VISIBLE); } catch(Exception ex) { ex.printStackTrace(); }
			}
public void hideProgress(){
				try { progressBar.setVisibility(View.GONE); } catch(Exception ex) { ex.printStackTrace(); }
			}

	@Override
	public void onDataUpdated() {
		try { checkNotification(); } catch(Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void onLocationUpdated() {
				runOnUiThread(new Runnable() { public void run() { try {

			CustomLocation myLocation = CountryCodeProvider.getCustomLocation(MainActivity.this);
			if (myLocation != null) {
				if (isInAuroraZone(myLocation.getLatitude(), myLocation.getLongitude())) {
					if (!inAuroraZone) {
						// Add the clouds tab
						tabLayout.removeTab(galleryTab);
						cloudsTab = tabLayout.newTab()
							.setIcon(R.drawable.ic_clouds_white_24dp);
						tabLayout.addTab(cloudsTab, 2);
						inAuroraZone = true;
						// Keeps the adapter's page choice at index 2 consistent with the tab icon.
						// The refresh call at the end of the runnable lets the pager pick up the
						// change.
						pagerAdapter.useAlternatePage = true;
					}
				} else {
					if (inAuroraZone) {
						// Remove the clouds tab
						tabLayout.removeTab(cloudsTab);
						galleryTab = tabLayout.newTab()
							.setIcon(R.drawable.image_gallery);
						tabLayout.addTab(galleryTab, 2);
						inAuroraZone = false;
						pagerAdapter.useAlternatePage = false;
					}
				}
			}
			else if (CountryCodeProvider.getCurrentLocation() != null) {
					if (isInAuroraZone(CountryCodeProvider.getCurrentLocation().getLatitude(),
						CountryCodeProvider.getCurrentLocation().getLongitude())) {

					if (!inAuroraZone) {
						// Add the clouds tab
						tabLayout.removeTab(galleryTab);
						cloudsTab = tabLayout.newTab()
							.setIcon(R.drawable.ic_clouds_white_24dp);
						tabLayout.addTab(cloudsTab, 2);
						inAuroraZone = true;
						pagerAdapter.useAlternatePage = true;
					}
				} else {
					if (inAuroraZone) {
						// Remove the clouds tab
						tabLayout.removeTab(cloudsTab);
						galleryTab = tabLayout.newTab()
							.setIcon(R.drawable.image_gallery);
						tabLayout.addTab(galleryTab, 2);
						inAuroraZone = false;
						pagerAdapter.useAlternatePage = false;
					}
				}
				}
			// Runs after every branch, including when nothing changed.
			pagerAdapter.refresh();
		}
		catch(Exception ex){
		ex.printStackTrace();
		}}}); try { checkNotification(); } catch(Exception ex) { ex.printStackTrace(); }
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any setting is read below. backupValidPreferences in onResume is its
		// counterpart.
		PreferencesBackup.restoreInvalidPreferences(this);
		try {
			if (getResources().getBoolean(R.bool.portrait_only)){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		inAuroraZone = false;
		setContentView(R.layout.activity_main);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		appBarLayout = findViewById(R.id.barLayout);
		setSupportActionBar(toolbar);
		getWindow().setStatusBarColor(0xFF5F3797);
		progressBar = findViewById(R.id.progress_bar_loading);

		// Add tabs to the layout
		tabLayout = findViewById(R.id.tab_layout);
		// Fixed tabs take positions 0 to 2. Inserting the clouds or gallery tab at index 2 later
		// shifts the third fixed tab to 3 and any tours tab to 4.
		tabLayout.addTab(tabLayout.newTab()
				.setIcon(R.drawable.ic_access_time_white_24dp));
		tabLayout.addTab(tabLayout.newTab()
				.setIcon(R.drawable.ic_timeline_white_24dp));
		tabLayout.addTab(tabLayout.newTab()
				.setIcon(R.drawable.ic_wb_sunny_white_24dp));
		// All three optional tabs are created up front, so the zone logic and onResume can add or
		// remove them by reference.
		flightTab = tabLayout.newTab()
			.setIcon(R.drawable.ic_flight_white_24dp);
		cloudsTab = tabLayout.newTab()
			.setIcon(R.drawable.ic_clouds_white_24dp);
		galleryTab = tabLayout.newTab()
			.setIcon(R.drawable.image_gallery);

		// The tours tab is appended before the index-2 insertion, so it ends up last.
		if (SettingsPrefs.isShowToursEnabled(this))  {
			tabLayout.addTab(flightTab);
			flightTabAdded = true;
		}

		try {
			CustomLocation myLocation = CountryCodeProvider.getCustomLocation(MainActivity.this);
			if (myLocation != null) {
				if (isInAuroraZone(myLocation.getLatitude(), myLocation.getLongitude())) {
					tabLayout.addTab(cloudsTab, 2);
					inAuroraZone = true;
				} else {
					tabLayout.addTab(galleryTab, 2);
				}
			} else {
				// Startup uses getDeviceLocation here, while onLocationUpdated uses
				// getCurrentLocation. The !inAuroraZone check always passes because the flag was
				// reset above.
				if (CountryCodeProvider.getDeviceLocation(MainActivity.this) != null) {
					if (isInAuroraZone(CountryCodeProvider.getDeviceLocation(MainActivity.this).getLatitude(),
							CountryCodeProvider.getDeviceLocation(MainActivity.this).getLongitude())) {
						if (!inAuroraZone) {
							// Add the clouds tab
							tabLayout.addTab(cloudsTab, 2);
							inAuroraZone = true;
						}
					} else {
						tabLayout.addTab(galleryTab, 2);
					}
				} else {
					tabLayout.addTab(galleryTab, 2);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Create an adapter that knows which fragment should be shown on each page
		final ViewPager pager = findViewById(R.id.pager);
		// The page count comes from the finished tab list: 4 without the tours tab, 5 with it.
		pagerAdapter = new ForecastPagerAdapter
				(getSupportFragmentManager(), tabLayout.getTabCount());
		// Copies the startup zone decision into the adapter before it is attached to the pager.
		pagerAdapter.useAlternatePage = inAuroraZone;
		pager.setAdapter(pagerAdapter);

		// Keep the selected tab in sync with the pager
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		// Handle tab selection
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				pager.setCurrentItem(tab.getPosition());
			}
		});
		AnalyticsTracker.logEvent(this, "maf_donation_main");
try {
				adContainer = findViewById(R.id.ads);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

		// Registered only after the tabs and adapter exist, because onLocationUpdated dereferences
		// both.
		ListenerRegistry.addListener(this);
		try { RatingPrompt.maybeShowRatingPrompt(this); } catch (Exception e) { e.printStackTrace(); } 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// checkNotification reads this field, so a notification that arrives while the activity
		// exists is handled on the next data or location callback.
		this.intent = intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No data callback reaches a destroyed activity.
		ListenerRegistry.removeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reversed in onStart, which sets the flag again and refreshes location.
		CountryCodeProvider.isInForeground = false;
		AuroraDataSync.stopTimers();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sync timers run only between onResume and onPause.
		AuroraDataSync.startTimers(this);
		boolean adsScheduled = false;
		try {
			// Reconciles the tours tab with the setting, which may have changed on another screen.
			// The tab is appended, so it stays last and the page count becomes 5, or goes back to
			// 4 after removal.
			if (SettingsPrefs.isShowToursEnabled(this) && !flightTabAdded) {
				flightTab = tabLayout.newTab()
					.setIcon(R.drawable.ic_flight_white_24dp);
				tabLayout.addTab(flightTab);
				flightTabAdded = true;
				pagerAdapter.setPageCount(pageCount+1);
			} else if (!SettingsPrefs.isShowToursEnabled(this) && flightTabAdded) {
				tabLayout.removeTab(flightTab);
				flightTabAdded = false;
				pagerAdapter.setPageCount(pageCount);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		PreferencesBackup.backupValidPreferences(this); try { NoOpHooks.warmUp(this); } catch(Exception ex) { ex.printStackTrace(); }
		try {
			// The first time after consent, load the ads slightly delayed
			if (ConsentHelper.hasConsent() && !adsRequested) {
				// adsRequested makes the delayed path one-shot. adsScheduled stops the immediate
				// path below from also running in this call.
				adsRequested = true;
				adsScheduled = true;
				// Posted to the main looper with a 100 ms delay. The container is looked up again
				// inside the runnable.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() { try {
						final MainActivity host = MainActivity.this;
						adContainer = findViewById(R.id.ads);
						try { AdManager.getInstance(host).showBanner(adContainer, host, R.id.adViewAppodealMain); } catch(Exception ex) { ex.printStackTrace(); }
						try { AdManager.getInstance(host).resume(host); } catch(Exception ex) { ex.printStackTrace(); }
					} catch(Exception ex) { ex.printStackTrace(); } } }, 100);
				return;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}if (!adsScheduled){
		// Reached without consent, or on any resume after the first consented one, and shows the
		// banner at once.
		try {
				adContainer = findViewById(R.id.ads);
				try { AdManager.getInstance(this).showBanner(adContainer, this, R.id.adViewAppodealMain); } catch(Exception ex) { ex.printStackTrace(); }
				try { AdManager.getInstance(this).resume(this); } catch(Exception ex) { ex.printStackTrace(); }
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			CountryCodeProvider.isInForeground = true;
			// Marks the app as in the foreground before refreshing location, the reverse of
			// onPause.
			CountryCodeProvider.refreshLocation(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		AppLifecycleHelper.onActivityStarted(this);
		// The ad manager is initialised on every start, which comes before onResume shows or
		// resumes the banner.
		AdManager.getInstance(this).init(this);
	}
}
