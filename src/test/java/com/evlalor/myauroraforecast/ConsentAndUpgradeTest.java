/*
 * Robolectric tests of the location-consent screen and the Pro upgrade screen. A helper starts
 * MainActivity as a fresh process would and scans the intents it started for the consent screen.
 * The tests then accept or decline on that screen, check what ConsentHelper stored and what
 * permissions were requested, and show whether the next start asks again. The upgrade test checks
 * the unavailable message, that closing cancels without starting anything or writing preference
 * files, and that the main menu still opens the screen.
 */
package com.evlalor.myauroraforecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecast.controllers.PermissionConsentActivity;
import com.evlalor.myauroraforecast.controllers.ProUpgradeActivity;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import app.aurora.sync.ConsentHelper;
import app.forecast.NowFragment;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndUpgradeTest extends TestApp {

    /**
     * Kept in the order the consent screen requests them, because assertArrayEquals compares
     * element by element.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** A first start of the process without consent: the consent screen the Now tab opens, or null. */
    private static Intent consentScreenOnStart() {
        // consentShown is static and so lasts for the whole process. Setting it back to false
        // makes the next MainActivity behave like a first start of the process.
        TestApp.set(NowFragment.class, "consentShown", false);
        return consentScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static Intent consentScreen(MainActivity main) {
        // Takes started intents one at a time until it finds the consent screen. Intents for other
        // screens are used up and discarded on the way.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(PermissionConsentActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void consentIsAskedOnFirstRunAndNotAgainAfterAccepting() {
        Intent intent = consentScreenOnStart();
        PermissionConsentActivity consent = Robolectric.buildActivity(PermissionConsentActivity.class, intent).setup().get();
        consent.findViewById(R.id.accept).performClick();
        assertTrue(ConsentHelper.hasConsent(TestApp.app()));
        assertArrayEquals(LOCATION, shadowOf(consent).getLastRequestedPermission().requestedPermissions);
        // Both permissions are reported as granted, and the screen finishing shows the flow ends
        // there.
        consent.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(consent.isFinishing());

        // Once consent is stored, even a fresh start opens no consent screen.
        assertNull(consentScreenOnStart());
    }

    @Test
    public void decliningStoresNothingSoTheNextStartAsksAgainButNotTheSameProcess() {
        PermissionConsentActivity consent = Robolectric.buildActivity(PermissionConsentActivity.class, consentScreenOnStart()).setup().get();
        consent.findViewById(R.id.decline).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(ConsentHelper.hasConsent(TestApp.app()));
        assertNull(shadowOf(consent).getLastRequestedPermission());

        // Within the same process, with the flag not reset, no consent screen opens. A simulated
        // fresh start asks again, because declining stored nothing.
        assertNull(consentScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertTrue(consentScreenOnStart() != null);
    }

    @Test
    public void proUpgradeAnswersUnpaidUnlocksNothingAndCloses() {
        File prefs = new File(TestApp.app().getDataDir(), "shared_prefs");
        // Preference file names are snapshotted so the test can show that the upgrade screen
        // creates no preference file.
        String[] before = prefs.list();
        Intent intent = new Intent(TestApp.app(), ProUpgradeActivity.class).putExtra("userInitiated", true);
        ProUpgradeActivity pro = Robolectric.buildActivity(ProUpgradeActivity.class, intent).setup().get();

        ViewGroup content = pro.findViewById(android.R.id.content);
        // The message is the first child of the first child of the content root.
        TextView says = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(pro.getString(R.string.pro_unavailable), says.getText().toString());
        pro.findViewById(R.id.close).performClick();
        TestApp.idle();
        assertTrue(pro.isFinishing());
        // Closing gives RESULT_CANCELED and starts no other activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pro).getResultCode());
        assertNull(shadowOf(pro).getNextStartedActivity());
        assertTrue(Arrays.equals(before, prefs.list()));

        MainActivity main = TestApp.launchMain().get();
        // Even though Pro is unavailable, the Pro menu item still opens the upgrade screen.
        shadowOf(main).clickMenuItem(R.id.action_pro);
        assertEquals(ProUpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
