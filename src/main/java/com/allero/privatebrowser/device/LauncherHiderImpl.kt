/*
 * Hides or shows the app's launcher entry by disabling or enabling the given component through the
 * package manager, without killing the app. It reads the component's enabled setting back to
 * report the status. It also builds an intent that opens the contacts insert screen, prefilled
 * with a name and a work phone number from string resources.
 */
package com.allero.privatebrowser.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract

import com.allero.privatebrowser.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LauncherHiderImpl(private val context: Context, private val componentClass: Class<*>) : LauncherHider {

    override fun hide() {
        logger.debug("hiding launcher icon")
        // Because of the safe call, a null package manager leaves the setting unchanged.
        context.packageManager?.setComponentEnabledSetting(
            ComponentName(context, componentClass),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    override fun show() {
        logger.debug("showin launcher icon")
        context.packageManager?.setComponentEnabledSetting(
            ComponentName(context, componentClass),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    override val status: LauncherHider.Status get() {
        // Any setting at or above DISABLED counts as Hidden, so DISABLED_USER and
        // DISABLED_UNTIL_USED also count. DEFAULT (0) and ENABLED (1) give Exposed.
        return if (context.packageManager.getComponentEnabledSetting(ComponentName(context, componentClass)) >=
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        ) LauncherHider.Status.Hidden
        else LauncherHider.Status.Exposed
    }

    override val contactIntent: Intent get() {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.NAME, context.getString(R.string.settings_add_contact_name))
            .putExtra(ContactsContract.Intents.Insert.PHONE, context.getString(R.string.settings_add_contact_phone))
            .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        return intent
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(LauncherHiderImpl::class.java)
    }
}
