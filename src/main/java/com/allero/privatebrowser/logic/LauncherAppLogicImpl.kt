package com.allero.privatebrowser.logic

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.allero.privatebrowser.Dao
import com.allero.privatebrowser.R
import com.allero.privatebrowser.activity.MediaUpdateActivity
import com.allero.privatebrowser.activity.PinPromptActivity
import com.allero.privatebrowser.activity.PromptPinSetupActivity
import com.allero.privatebrowser.activity.WebBrowserActivity
import com.allero.privatebrowser.domain.Finished
import com.allero.privatebrowser.domain.MediaUpdater

/**
 * The media update comes first while it has work, behind the PIN prompt when the lock is on; else
 * the PIN prompt when the lock is on, then the one-time offer to set a PIN, then the browser.
 */
class LauncherAppLogicImpl(private val dao: Dao, private val mediaUpdater: MediaUpdater, private val resources: Resources) : LauncherAppLogic {

    override fun createLaunchIntent(context: Context): Intent {
        val pinLock = dao.sharedPreferences.getBoolean(resources.getString(R.string.key_use_pin_lock), false)
        return when {
            mediaUpdater.workPossible() && mediaUpdater.state != Finished -> {
                val update = Intent(context, MediaUpdateActivity::class.java)
                if (pinLock) Intent(context, PinPromptActivity::class.java).putExtra(PinPromptActivity.NEXT_INTENT, update) else update
            }
            pinLock -> Intent(context, PinPromptActivity::class.java).setAction(Intent.ACTION_MAIN)
            dao.get(Dao.PROMPTED_PIN_SETUP, Boolean::class.java) != true -> Intent(context, PromptPinSetupActivity::class.java)
            else -> Intent(context, WebBrowserActivity::class.java)
        }
    }
}
