/*
 * Explains the app's location use and waits for the user's choice. Accepting saves consent and
 * then asks the system for location permission, and the screen closes once the system answers.
 * Declining closes the screen without writing anything.
 */
package com.evlalor.myauroraforecast.controllers;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evlalor.myauroraforecastpro.R;

import app.aurora.sync.ConsentHelper;

/**
 * Explains what the app does with the location and asks for consent. Accepting stores the consent
 * and asks for the location permission; declining closes without consent.
 */
public class PermissionConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before the permission request, so consent stays true even if the
                // permission is then refused.
                ConsentHelper.setConsent(PermissionConsentActivity.this, true);
                // Fine and coarse location are asked for together under request code 1.
                ActivityCompat.requestPermissions(PermissionConsentActivity.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent is not written here, so a value saved earlier stays as it was.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes on any answer, whether granted or refused, without looking at the request code or
        // the results.
        finish();
    }
}
