/*
 * Robolectric tests that build an entry activity with a chosen intent and read the first activity
 * it starts. They check which screen opens from a launcher tap, from a pbrowse link and from an
 * outgoing call broadcast. Flags go into the default shared preferences with commit, so the next
 * launch in the same test reads them at once.
 */
package com.allero.privatebrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences the activities read, so a flag written here changes the
     * screen the next launch picks.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup drives the activity through its whole start-up with the given intent. The result is
     * the first intent it started, or null when it started nothing.
     */
    private Intent launched(Class<? extends Activity> from, Intent intent) {
        Activity activity = Robolectric.buildActivity(from, intent).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent launchedFromIcon() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a tap on the home-screen icon sends.
        return launched(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void firstScreenForEachLaunchState() {
        // With no flags set, the first launch offers PIN setup.
        assertEquals(PromptPinSetupActivity.class.getName(), launchedFromIcon().getComponent().getClassName());

        // Once the offer is marked as answered, the launcher goes straight to the browser.
        prefs.edit().putBoolean(Dao.Companion.getPROMPTED_PIN_SETUP(), true).commit();
        assertEquals(WebBrowserActivity.class.getName(), launchedFromIcon().getComponent().getClassName());

        // The pin lock flag then wins over the answered offer.
        prefs.edit().putBoolean(app.getString(R.string.key_use_pin_lock), true).commit();
        Intent pinPrompt = launchedFromIcon();
        assertEquals(PinPromptActivity.class.getName(), pinPrompt.getComponent().getClassName());
        // The prompt keeps the ACTION_MAIN action of the launch.
        assertEquals(Intent.ACTION_MAIN, pinPrompt.getAction());
    }

    @Test
    public void homeAddressOpensTheAppOnlyWhenNothingElseRuns() {
        Intent home = new Intent(Intent.ACTION_VIEW, Uri.parse("pbrowse://home.com"));
        ActivityController<UrlOpenActivity> alone = Robolectric.buildActivity(UrlOpenActivity.class, home).setup();
        // Opened with nothing else running, the home address finishes UrlOpenActivity and starts
        // the first screen. That screen is the PIN setup offer here because no flags are set.
        assertTrue(alone.get().isFinishing());
        assertEquals(PromptPinSetupActivity.class.getName(), shadowOf(alone.get()).getNextStartedActivity().getComponent().getClassName());
        alone.destroy();

        // Any other host starts nothing.
        assertNull(launched(UrlOpenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pbrowse://other.com"))));
        // Once a browser activity has been set up, even the home address starts nothing.
        Robolectric.buildActivity(WebBrowserActivity.class).setup();
        assertNull(launched(UrlOpenActivity.class, home));
    }

    @Test
    public void dialingTheContactsNumberOpensTheApp() {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        // The broadcast is delivered through the main looper, so it has to be run before checking.
        TestSupport.idle();
        // A number other than settings_add_contact_phone opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, app.getString(R.string.settings_add_contact_phone)));
        TestSupport.idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PromptPinSetupActivity.class.getName(), opened.getComponent().getClassName());
        // Started from a broadcast rather than an activity, the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
