package com.allero.privatebrowser.logic

import android.content.Context
import android.content.Intent

/**
 * Picks the first screen of the app.
 */
interface LauncherAppLogic {
    fun createLaunchIntent(context: Context): Intent
}
