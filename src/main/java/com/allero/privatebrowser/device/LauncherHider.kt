package com.allero.privatebrowser.device

import android.content.Intent

interface LauncherHider {
    fun hide()

    fun show()

    fun getStatus(): Status
    /**
     * hide() and show() switch the launcher entry; getStatus() reports which applies.
     */
    sealed class Status {
        object Hidden : Status()
        object Exposed : Status()
    }

    fun getContactIntent(): Intent
}
