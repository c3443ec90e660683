/*
 * Walks the settings, launcher hider, upgrade, help, about and ad-holder screens the way a user
 * reaches them. Several tests start from the browser's navigation drawer. Helpers find views by
 * their visible text and tap them. Robolectric records started activities without running them, so
 * each test takes the next started intent and launches it through TestSupport. Results go back to
 * the starting screen by hand through giveResult. Outcomes are read from the stored preferences,
 * the billing manager's purchase state, and the package manager's enabled state for the launcher
 * activity.
 */
package com.allero.privatebrowser.settings;

import static com.allero.privatebrowser.TestSupport.idle;
import static com.allero.privatebrowser.TestSupport.launch;
import static com.allero.privatebrowser.TestSupport.next;
import static com.allero.privatebrowser.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allero.privatebrowser.BillingManager;
import com.allero.privatebrowser.BuildConfig;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.activity.AdHolderActivity;
import com.allero.privatebrowser.activity.GalleryPagerActivity;
import com.allero.privatebrowser.activity.LauncherActivity;
import com.allero.privatebrowser.activity.NativeAdInterstitialActivity;
import com.allero.privatebrowser.activity.ProUpgradePagerActivity;
import com.allero.privatebrowser.activity.UpgradeActivity;
import com.allero.privatebrowser.activity.WebBrowserActivity;
import com.allero.privatebrowser.util.NavDrawerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings, the launcher hider, the upgrade screens, help, about and the ad holders, driven from the drawer and
 * settings as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pinLockTickedIsUndoneWhenPinSetupIsCancelled() {
        Activity settings = fromDrawer("Settings");
        // Ticking stores the preference at once and starts PIN setup for a result. Backing out of
        // setup and handing back its result must untick the box and disable Change PIN.
        tap(settings, "Use PIN lock");
        assertTrue(pinLockOn());
        Intent setPin = shadowOf(settings).getNextStartedActivity();
        Activity pinSet = launch(setPin);
        pinSet.onBackPressed();
        giveResult(settings, setPin, pinSet);

        assertFalse(pinLockOn());
        assertFalse(checkbox(settings, "Use PIN lock").isChecked());
        assertFalse(row(settings, "Change PIN").isEnabled());
    }

    @Test
    public void hidingTheLauncherWithTheFreeUpgradeDisablesItAndUntickingShowsIt() {
        Activity settings = fromDrawer("Settings");
        tap(settings, "Hide launcher icon");
        // The hider flow is started for a result. The steps below run inside it, and its result
        // goes back to settings at the end.
        Intent flow = shadowOf(settings).getNextStartedActivity();
        Activity hider = launch(flow);
        tap(hider, "Add to contacts");
        Intent contact = shadowOf(hider).getNextStartedActivity();
        String number = app.getString(R.string.settings_add_contact_phone);
        // The contact intent must be an insert carrying the number from the app's strings.
        // Returning RESULT_OK to the hider completes that step.
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(number, contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        shadowOf(hider).receiveResult(contact, Activity.RESULT_OK, null);
        idle();

        tap(hider, "Grant permissions");
        Intent dexter = shadowOf(hider).getNextStartedActivity();
        // Asserts that some activity can handle the permission intent, then launches it and grants
        // every permission it asks for.
        assertNotNull(dexter.resolveActivity(app.getPackageManager()));
        Activity request = launch(dexter);
        String[] asked = shadowOf(request).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // new int[n] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported granted.
        request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        idle();
        tap(hider, "Upgrade free");
        // Three seconds of looper time let the free upgrade complete before the pro flag is
        // checked.
        TestSupport.idleFor(3000);
        assertTrue(proBought());
        tap(hider, "Not now");
        tap(hider, "Hide the icon");
        giveResult(settings, flow, hider);

        // Hiding leaves the launcher activity's component disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        assertTrue(checkbox(settings, "Hide launcher icon").isChecked());
        // dialling the contact's number now opens the app
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        idle();
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Unticking re-enables the launcher at once, with no flow in between.
        tap(settings, "Hide launcher icon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());
        assertFalse(checkbox(settings, "Hide launcher icon").isChecked());
    }

    @Test
    public void payStaysUnpaidAndShowsTheError() {
        // On both upgrade screens, Buy Pro must show the error string and leave the product
        // unbought.
        for (Class<?> screen : new Class<?>[] {UpgradeActivity.class, ProUpgradePagerActivity.class}) {
            Activity upgrade = launch(new Intent(app, screen));
            tap(upgrade, "Buy Pro");
            assertNotNull(withText(upgrade.getWindow().getDecorView(), app.getString(R.string.pro_upgrade_error)));
            assertFalse(proBought());
        }
    }

    @Test
    public void freeUpgradeMarksProBought() {
        Activity upgrade = launch(new Intent(app, UpgradeActivity.class));
        tap(upgrade, "Upgrade free");
        // Idles for the screen's own delay constant so the free upgrade has completed before the
        // choices are checked.
        TestSupport.idleFor(UpgradeActivity.UPGRADE_DELAY_MILLIS);
        // After the upgrade, all three purchase choices are gone from the view tree; withText
        // returns null for text it cannot find.
        for (String choice : new String[] {"Buy Pro", "Upgrade free", "No thanks"}) {
            assertNull(choice, withText(upgrade.getWindow().getDecorView(), choice));
        }
        tap(upgrade, "Not now");
        assertTrue(proBought());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void upsellRateOpensThisAppsStorePage() {
        Activity upsell = launch(new Intent(app, ProUpgradePagerActivity.class));
        tap(upsell, "Upgrade free");
        TestSupport.idleFor(3000);
        tap(upsell, "Rate");
        // Rate opens this app's own store page through the market scheme with its application id.
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID,
                shadowOf(upsell).getNextStartedActivity().getDataString());
        assertTrue(proBought());
    }

    @Test
    public void helpTopicOpensItsLinkInTheBrowser() {
        Activity help = fromDrawer("Help");
        DrawerLayout drawer = ((NavDrawerUtils.NavDrawerable) help).getDrawerLayout();
        // The help screen comes up with its drawer open, so the drawer is closed without
        // animation, and the looper idled, before topics are tapped.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        Resources res = app.getResources();
        // Taps the first topic, then the first link text. The titles, link texts and URLs are
        // expected to line up by index, so the browser receives the first URL as destination_url.
        tap(help, res.getStringArray(R.array.help_titles)[0]);
        tap(help, res.getStringArray(R.array.help_link_texts)[0]);

        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(res.getStringArray(R.array.help_link_urls)[0], browser.getStringExtra("destination_url"));
    }

    @Test
    public void aboutPageShowsTheAppsVersion() {
        Activity about = fromDrawer("About");
        // The about screen joins version name and version code with a hyphen.
        String version = "Version: " + BuildConfig.VERSION_NAME + "-" + BuildConfig.VERSION_CODE;
        assertNotNull(withText(about.getWindow().getDecorView(), version));
    }

    @Test
    public void adHoldersPassOnToTheirNextScreen() {
        // The screen the ad screens must pass on to, with album and media index extras.
        Intent pager = new Intent(app, GalleryPagerActivity.class).putExtra("album_id", "album").putExtra("media_index", 0);
        Activity nativeAd = launch(new Intent(app, NativeAdInterstitialActivity.class)
                .putExtra("next_intent", pager).putExtra("next_request_code", 1));
        tap(nativeAd, "Continue");
        Intent next = shadowOf(nativeAd).getNextStartedActivity();
        // filterEquals compares action, data, type, class and categories but not extras.
        assertTrue(next.filterEquals(pager));
        // A result from the pager must come back as the native ad screen's own result code, and
        // that screen then finishes.
        shadowOf(nativeAd).receiveResult(next, Activity.RESULT_FIRST_USER, null);
        idle();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(nativeAd).getResultCode());
        assertTrue(nativeAd.isFinishing());

        Activity holder = launch(new Intent(app, AdHolderActivity.class).putExtra("next_intent", pager)
                .putExtra("ad_unit_id", app.getString(R.string.mopub_video_end_interstitial_ad_unit)));
        // The ad holder starts the next screen and finishes without any tap.
        assertTrue(shadowOf(holder).getNextStartedActivity().filterEquals(pager));
        assertTrue(holder.isFinishing());
    }

    /** The browser, the screen the app comes up with, and a drawer entry picked on it. */
    private Activity fromDrawer(String entry) {
        Activity browser = launch(new Intent(app, WebBrowserActivity.class));
        ((NavDrawerUtils.NavDrawerable) browser).getDrawerLayout().openDrawer(GravityCompat.START, false);
        idle();
        tap(browser, entry);
        return next(browser);
    }

    /** The clickable row (or list item) that shows the text. */
    private static View row(Activity activity, String text) {
        return TestSupport.tappable(activity.getWindow().getDecorView(), text);
    }

    private static void tap(Activity activity, String text) {
        TestSupport.tap(activity.getWindow().getDecorView(), text);
    }

    private static CheckBox checkbox(Activity activity, String title) {
        // A checkbox preference row keeps its box under android.R.id.checkbox.
        return row(activity, title).findViewById(android.R.id.checkbox);
    }

    /** Hands the finished screen's result back to the screen that started it for result. */
    private static void giveResult(Activity to, Intent started, Activity from) {
        // The screen must already be finishing, so the result code and intent read from it are the
        // ones it set.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private boolean pinLockOn() {
        // Reads the PIN-lock preference under the key from the app's strings. It defaults to false
        // when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_use_pin_lock), false);
    }

    private boolean proBought() {
        // Fully qualified because android.app.Application is imported here under the short name.
        return com.allero.privatebrowser.Application.getBillingManager().isBought(BillingManager.PurchasableProduct.PRO_UPGRADE);
    }

    private int launcherState() {
        // The enabled state set for the launcher activity component;
        // COMPONENT_ENABLED_STATE_DEFAULT when it was never changed.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LauncherActivity.class));
    }
}
