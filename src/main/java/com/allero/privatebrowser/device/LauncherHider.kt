package com.allero.privatebrowser.device

import android.content.Intent

interface LauncherHider {
    fun hide()

    fun show()

    val status: Status
    /**
     * hide() and show() switch the launcher entry; status reports which applies.
     */
    sealed class Status {
        object Hidden : Status()
        object Exposed : Status()
    }

    val contactIntent: Intent
}
