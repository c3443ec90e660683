/*
 * Robolectric tests of the PIN screens: the lock prompt reached from the launcher, the two-entry
 * set screen, the setup offer and the welcome flow's passcode page. PINs are entered by clicking
 * the keypad one character at a time. Outcomes are read from the view with id text, from
 * SecurityImpl over the default preferences, and from the intents each activity starts or returns.
 */
package com.allero.privatebrowser.activity;

import static com.allero.privatebrowser.TestSupport.click;
import static com.allero.privatebrowser.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.security.SecurityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * It works over the same preferences the activities use, so setPin here is seen by the prompt,
     * and currentPin reads what PinSetActivity stored.
     */
    private final SecurityImpl security = new SecurityImpl(prefs);

    /** Types a PIN on PinLockView's keypad. */
    private static void type(Activity activity, String pin) {
        // Each character is one click in order, so "1234" is four clicks.
        for (char digit : pin.toCharArray()) click(activity, String.valueOf(digit));
    }

    private static String shown(Activity activity) {
        // The status line that the screens rewrite after each full entry.
        return ((TextView) activity.findViewById(R.id.text)).getText().toString();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void pinPromptLetsTheRightPinOnAndLocksAgainOnReturn() {
        security.setPin("1234");
        prefs.edit().putBoolean(app.getString(R.string.key_use_pin_lock), true).commit();
        // next returns the activity the launcher started, which is the prompt because a PIN and
        // the lock flag are set.
        PinPromptActivity prompt = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertNull(prompt.getSupportActionBar());
        type(prompt, "1111");
        assertEquals(app.getString(R.string.incorrect_pin), shown(prompt));
        // A wrong PIN shows incorrect_pin, starts nothing and leaves the prompt open for another
        // try.
        assertNull(shadowOf(prompt).getNextStartedActivity());
        type(prompt, "1234");
        // The right PIN finishes the prompt and starts the browser.
        assertTrue(prompt.isFinishing());
        Intent browser = shadowOf(prompt).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), className(browser));

        ActivityController<WebBrowserActivity> controller = Robolectric.buildActivity(WebBrowserActivity.class, browser).setup();
        // Leaving and returning to the browser (pause, stop, restart, start, resume) starts the
        // PIN prompt again.
        controller.pause().stop().restart().start().resume();
        assertEquals(PinPromptActivity.class.getName(), className(shadowOf(controller.get()).getNextStartedActivity()));
    }

    @Test
    public void settingAPinNeedsTheSamePinTwice() {
        PinSetActivity pinSet = Robolectric.buildActivity(PinSetActivity.class).setup().get();
        type(pinSet, "1234");
        // The first entry is kept, and confirm_pin asks for it again.
        assertEquals(app.getString(R.string.confirm_pin), shown(pinSet));
        type(pinSet, "4321");
        // A mismatch shows pins_do_not_match and stores nothing.
        assertEquals(app.getString(R.string.pins_do_not_match), shown(pinSet));
        assertNull(security.currentPin());
        // The third entry is compared with the first, not taken as a new first entry: 1234 matches
        // and is stored.
        type(pinSet, "1234");
        assertEquals("1234", security.currentPin());
        // On success the screen returns RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(pinSet).getResultCode());
        assertTrue(pinSet.isFinishing());
    }

    @Test
    public void pinSetupOfferCanBeSkippedOrTaken() {
        PromptPinSetupActivity skipping = Robolectric.buildActivity(PromptPinSetupActivity.class).setup().get();
        skipping.findViewById(R.id.skip_btn).performClick();
        // Skipping asks for confirmation in an AlertDialog, and its positive button carries on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog posted before the started activity is read.
        TestSupport.idle();
        assertEquals(WebBrowserActivity.class.getName(), className(shadowOf(skipping).getNextStartedActivity()));
        // Skipping still marks the offer as answered, so later launches go to the browser.
        assertTrue(prefs.getBoolean(Dao.Companion.getPROMPTED_PIN_SETUP(), false));

        // Cleared so that the second case starts with no flags.
        prefs.edit().clear().commit();
        PromptPinSetupActivity settingUp = Robolectric.buildActivity(PromptPinSetupActivity.class).setup().get();
        settingUp.findViewById(R.id.setup_btn).performClick();
        // lets ButterKnife's click debouncing reset, which is static across tests
        TestSupport.idle();
        // Setup opens PinSetActivity for a result.
        ShadowActivity.IntentForResult pinSet = shadowOf(settingUp).getNextStartedActivityForResult();
        assertEquals(PinSetActivity.class.getName(), className(pinSet.intent));
        // Returning RESULT_OK turns the pin lock on, marks the offer answered and moves on to the
        // browser.
        shadowOf(settingUp).receiveResult(pinSet.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean(app.getString(R.string.key_use_pin_lock), false));
        assertTrue(prefs.getBoolean(Dao.Companion.getPROMPTED_PIN_SETUP(), false));
        assertEquals(WebBrowserActivity.class.getName(), className(shadowOf(settingUp).getNextStartedActivity()));
    }

    @Test
    public void welcomeFlowStoresItsPasscodeAndEndsOnTheAlbumList() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // forward in the custom action bar view moves to the passcode page.
        controller.get().getSupportActionBar().getCustomView().findViewById(R.id.forward).performClick();
        TestSupport.idle();
        // turning the device keeps the passcode page in step with its controls
        WelcomeActivity welcome = controller.recreate().get();
        TestSupport.idle();
        // After recreation, forward stays INVISIBLE on the passcode page.
        assertEquals(View.INVISIBLE, welcome.getSupportActionBar().getCustomView().findViewById(R.id.forward).getVisibility());
        click(welcome, app.getString(R.string.set_passcode));
        ShadowActivity.IntentForResult creation = shadowOf(welcome).getNextStartedActivityForResult();
        // The passcode button starts PinCreationActivity for a result with
        // PIN_CREATION_REQUEST_CODE.
        assertEquals(Constants.PIN_CREATION_REQUEST_CODE, creation.requestCode);

        PinCreationActivity pinCreation = Robolectric.buildActivity(PinCreationActivity.class, creation.intent).setup().get();
        // The same four digits go in twice, once to enter and once to confirm.
        for (int round = 0; round < 2; round++) {
            for (int digit : new int[] {2, 5, 8, 0}) {
                // Keys are found by resource name, num_0 to num_9, under the app's package.
                pinCreation.findViewById(app.getResources().getIdentifier("num_" + digit, "id", app.getPackageName())).performClick();
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pinCreation).getResultCode());
        // The result intent is handed back to the welcome activity, which stores the PIN where
        // SecurityImpl reads 2580.
        shadowOf(welcome).receiveResult(creation.intent, Activity.RESULT_OK, shadowOf(pinCreation).getResultIntent());
        TestSupport.idle();
        assertEquals("2580", security.currentPin());

        // Agreeing ends the flow on GalleryListActivity.
        click(welcome, "I agree");
        assertEquals(GalleryListActivity.class.getName(), className(shadowOf(welcome).getNextStartedActivity()));
    }
}
