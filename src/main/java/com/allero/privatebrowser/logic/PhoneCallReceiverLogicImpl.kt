package com.allero.privatebrowser.logic

import android.content.Context
import android.content.Intent
import com.allero.privatebrowser.R

/**
 * Dialling the number of the contact that the launcher hider adds opens the app.
 */
class PhoneCallReceiverLogicImpl(private val launcherAppLogic: LauncherAppLogic) : PhoneCallReceiverLogic {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent?.action != Intent.ACTION_NEW_OUTGOING_CALL) {
            return
        }
        if (intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) == context.getString(R.string.settings_add_contact_phone)) {
            context.startActivity(launcherAppLogic.createLaunchIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
