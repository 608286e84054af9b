/*
 * Shows a web page of aurora webcams inside a WebView, with a toolbar back arrow and an ad banner.
 * onCreate sets up the window, ads and WebView client, then calls loadWebcams, which POSTs a unit
 * flag and a location to one of two hosts chosen by AuroraDataSync. The resumed flag lets onResume
 * skip a reload on the first resume, because onCreate has already loaded the page, and reload on
 * each later return.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;

import java.util.Locale;

import app.aurora.sync.AdManager;
import app.aurora.sync.AuroraDataSync;
import app.aurora.sync.CountryCodeProvider;
import app.aurora.sync.SettingsPrefs;

public class WebcamActivity extends AppCompatActivity {

    private WebView webView;
    private RelativeLayout adContainer;
    private ProgressBar loadingBar;

    /**
     * False until the first onResume completes.
     */
    private boolean resumed;

    /**
     * Builds a form body such as "metric=0&latitude=64.1&longitude=-21.9" and posts it to the
     * webcam page.
     */
    private void loadWebcams(){

        String params = "";

        try {

            // Set to true when the setting is "miles", or when it is "automatic" and the device
            // country is US or GB; any other value leaves it false, which sends metric=0.
            boolean metricLocale = false;
            if (SettingsPrefs.getUnitOfMeasure(this).equals("automatic"))
            {
                Locale current = Locale.getDefault();
                if (current.getCountry().equals("US") || current.getCountry().equals("GB"))
                    metricLocale = true;
            }
            else if (SettingsPrefs.getUnitOfMeasure(this).equals("miles"))
                metricLocale = true;

            params = "metric=" + (metricLocale ? "1" : "0");

            // A saved custom location wins over the device's current location; with neither, only
            // the metric parameter is sent.
            if (CountryCodeProvider.getCustomLocation(this) != null)
            {
                CustomLocation savedLocation = CountryCodeProvider.getCustomLocation(this);
                params += "&latitude=" + savedLocation.getLatitude() + "&longitude=" + savedLocation.getLongitude();
            }
            else if (CountryCodeProvider.getCurrentLocation() != null)
            {
                params += "&latitude=" + CountryCodeProvider.getCurrentLocation().getLatitude() + "&longitude=" + CountryCodeProvider.getCurrentLocation().getLongitude();
            }

        } catch (Exception e) {
            // If building fails part way, the body posted below is whatever was appended before
            // the exception, possibly empty.
            e.printStackTrace();
        }

        try {
            // The same path is posted to the backup host when AuroraDataSync reports that it is in
            // use.
            if (!AuroraDataSync.isUsingBackupHost())
                webView.postUrl("https://www.northlight.example/faqs/aurora-webcams/index.php", params.getBytes());
            else
                webView.postUrl("https://backup.northlight.example/faqs/aurora-webcams/index.php", params.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked only on devices whose resources set portrait_only.
        try{
            //portrait only layout
            if (getResources().getBoolean(R.bool.portrait_only))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        setContentView(R.layout.activity_webcams);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getWindow().setStatusBarColor(Color.LTGRAY);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loadingBar = findViewById(R.id.progress_bar_loading);


        webView = findViewById(R.id.webView);


        try {

            // The banner goes into the ads container here, and onResume adds it again each time
            // the screen returns.
            adContainer = findViewById(R.id.ads);
            AdManager.getInstance(this).addBanner(adContainer, this, R.id.adViewAppodealWebcams);
            AdManager.getInstance(this).loadAds();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        super.onPageStarted(view, url, favicon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The loading bar is hidden as soon as a page starts loading, not when it
                        // finishes.
                        loadingBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        // On a load error the WebView is switched to a blank page.
                        webView.loadUrl("about:blank");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {

                        // Links whose URL contains "northlight." are loaded in this WebView; any
                        // other link is opened by an external ACTION_VIEW activity.
                        if (String.valueOf(request.getUrl()).contains("northlight.")) {
                            view.loadUrl(String.valueOf(request.getUrl()));
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            view.getContext().startActivity(i);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning true stops the WebView from loading the URL itself, so the in-app
                    // case depends on the explicit loadUrl above.
                    return true;

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            // A fixed user agent, pinch zoom without the on-screen zoom buttons, and JavaScript
            // are all set before the first load.
            webView.getSettings().setUserAgentString("My Aurora Forecast Android");
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            webView.setBackgroundColor(Color.parseColor("#16111C"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            loadWebcams();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated into the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this activity; other items fall through to the superclass.
        if (item.getItemId() == android.R.id.home) //back arrow
            finish();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        try {

            // Lets AdManager pause ad work for this activity; onResume makes the matching call.
            AdManager.getInstance(this).onPause(this);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // The container is looked up again and the banner is re-added on every resume;
            // failures in the outer step are ignored.
            adContainer = findViewById(R.id.ads);

            try {

                AdManager.getInstance(this).addBanner(adContainer, this, R.id.adViewAppodealWebcams);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
        }

        try {
            AdManager.getInstance(this).onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reload only when returning to the screen, not on the first resume
        if (resumed) {
            try {
                loadWebcams();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        resumed = true;


    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
