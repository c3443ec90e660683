/*
 * Builds the main settings screen from the main_prefs resource and wires its entries to the PIN
 * lock, the launcher hider, a contact shortcut and an external link. Dependencies are injected in
 * onAttach, before onCreatePreferencesFix binds the listeners that use them. A click never sets
 * the hide-launcher checkbox directly. Instead, reload reads it back from the hider's status on
 * resume, on return from the hider info screen and after each toggle. When the PIN setup screen
 * returns without success and no PIN exists, the lock checkbox is rolled back.
 */
package com.allero.privatebrowser.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import com.allero.privatebrowser.BillingManager
import com.allero.privatebrowser.Constants
import com.allero.privatebrowser.Dao
import com.allero.privatebrowser.R
import com.allero.privatebrowser.activity.LauncherHiderInfoActivity
import com.allero.privatebrowser.activity.PinSetActivity
import com.allero.privatebrowser.device.LauncherHider
import com.allero.privatebrowser.domain.Tracker
import com.allero.privatebrowser.security.Security
import com.github.browep.dsdi.DependencySupplier
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat

import javax.inject.Inject

import org.slf4j.LoggerFactory

class MainSettingsFragment : PreferenceFragmentCompat() {

    @Inject
    lateinit var security: Security

    @Inject
    lateinit var launcherHider: LauncherHider

    @Inject
    lateinit var tracker: Tracker

    @Inject
    lateinit var billingManager: BillingManager

    @Inject
    lateinit var dao: Dao

    /**
     * Held from onCreatePreferencesFix onward so that the result, resume and click handlers can
     * update them later.
     */
    private var useKeyPinPref: CheckBoxPreference? = null
    private var changePinPref: Preference? = null
    private var hideLauncherPref: CheckBoxPreference? = null
    private var addContactPref : Preference? = null

    /**
     * The checkbox is ticked only when the hider reports Hidden, so the shown state follows the
     * device state rather than a stored preference value.
     */
    internal fun reload() {
        val isHidden = launcherHider.status == LauncherHider.Status.Hidden
        logger.info("reload, isHidden: $isHidden")
        hideLauncherPref?.isChecked = isHidden

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // returning from the launcher hider info screen
            Constants.HIDE_LAUNCHER_INFO_CODE -> reload()

            // returning from setting the pin
            Constants.PIN_SET_REQUEST_CODE -> {
                // Example: the user ticks the lock, then backs out of PinSetActivity, so the
                // result is not OK and no PIN exists. The checkbox is unticked and Change PIN
                // disabled. If a PIN already existed, both are left as they are.
                if (resultCode != Activity.RESULT_OK) {
                    if (!security.enabled()) {
                        useKeyPinPref?.isChecked = false
                        changePinPref?.isEnabled = false
                    }
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(activity: Context?) {
        // Injection goes through the application context cast to DependencySupplier.CanInject and
        // must run before the preferences are built, because the listeners read the lateinit
        // fields.
        super.onAttach(activity)
        (activity!!.applicationContext as DependencySupplier.CanInject).inject(this)
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.main_prefs)
        useKeyPinPref = findPreference(getString(R.string.key_use_pin_lock)) as CheckBoxPreference
        // Returning true accepts the new value. The PIN screen opens only when turning the lock on
        // with no PIN set, and Change PIN is enabled or disabled to match the checkbox.
        useKeyPinPref?.setOnPreferenceChangeListener { _, o ->
            val enable = o as Boolean
            if (enable && !security.enabled()) {
                val setCodeIntent = Intent(activity, PinSetActivity::class.java)
                startActivityForResult(setCodeIntent, Constants.PIN_SET_REQUEST_CODE)
            }
            changePinPref?.isEnabled = enable
            true
        }

        changePinPref = findPreference(getString(R.string.key_change_pin))
        // Change PIN starts enabled only if security already reports a PIN in place.
        changePinPref?.isEnabled = security.enabled()
        changePinPref?.setOnPreferenceClickListener {
            startActivity(Intent(activity, PinSetActivity::class.java))
            true
        }

        hideLauncherPref = findPreference(HIDE_LAUNCHER_PREF_KEY) as CheckBoxPreference?
        hideLauncherPref?.setOnPreferenceClickListener {
            // When exposed, hiding goes through the info screen, and its result later triggers
            // reload. The posted reload runs after this click has finished, so the checkbox shows
            // the hider status rather than the click. When hidden, the launcher is shown at once
            // and the checkbox refreshed.
            if (launcherHider.status == LauncherHider.Status.Exposed) {
                tracker.trackEvent("lch_hide", "open_launcher_hider_flow")
                val hideLauncherIntent = Intent(activity, LauncherHiderInfoActivity::class.java)
                startActivityForResult(hideLauncherIntent, Constants.HIDE_LAUNCHER_INFO_CODE)
                Handler().post { reload() }
            } else {
                tracker.trackEvent("lch_hide", "show_launcher")
                launcherHider.show()
                reload()
            }
            true
        }

        addContactPref = findPreference(ADD_PHONE_CONTACT_PREF_KEY)
        addContactPref?.setOnPreferenceClickListener {
            tracker.trackEvent("lch_hide", "open_add_launcher_contact")
            // Opens whatever contact intent the hider supplies for adding the launcher contact.
            startActivity(launcherHider.contactIntent)
            true
        }

        val openSiteOpenerPref = findPreference(getString(R.string.settings_open_url_opener_key))
        // Opens the configured settings URL through ACTION_VIEW and shows a long toast alongside
        // it.
        openSiteOpenerPref!!.setOnPreferenceClickListener {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_open_url))))
            Toast.makeText(activity, R.string.settings_open_url_toast_message, Toast.LENGTH_LONG).show()
            true
        }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val logger = LoggerFactory.getLogger(MainSettingsFragment::class.java)

        /**
         * Keys used to look up these two preferences in the main_prefs resource.
         */
        var ADD_PHONE_CONTACT_PREF_KEY = "add_phone_contact_pref"
        var HIDE_LAUNCHER_PREF_KEY = "hide_launcher_pref"
    }
}
