/*
 * Shows the app's settings screen. onCreate installs the activity's toolbar as the action bar with
 * an up arrow. On a fresh start it places a SettingsFragment in the settings container, and that
 * fragment builds its entries from the preferences XML resource. Pressing the up arrow closes the
 * screen.
 */
package com.evlalor.myauroraforecast.controllers;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.evlalor.myauroraforecastpro.R;

/**
 * The settings that SettingsPrefs reads, kept in the default preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Passing rootKey through lets the same fragment show either the whole preference tree
            // (rootKey null) or a nested screen inside it.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because setSupportActionBar has just installed the
        // toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation, such as on rotation, the fragment manager restores the fragment it
        // already had. Adding the fragment only on a first start keeps that restored fragment
        // instead of replacing it with a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home, and finishing returns to the screen below. Every
        // item, this one included, still goes to super, and super's result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
