package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertEquals;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithItsTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
    }
}
