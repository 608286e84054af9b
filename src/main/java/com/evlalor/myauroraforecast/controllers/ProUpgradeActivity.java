package com.evlalor.myauroraforecast.controllers;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.myauroraforecastpro.R;

/**
 * Plain stand-in for the store's purchase screen: the store answers unpaid, so the screen says
 * the upgrade is not available and closes. Nothing here unlocks anything.
 */
public class ProUpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_upgrade);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
