/*
 * Stores the PIN in shared preferences under one key, so protection is on whenever any PIN is
 * stored.
 */
package com.allero.privatebrowser.security

import android.content.SharedPreferences

class SecurityImpl(val sharedPrefs: SharedPreferences) : Security {

    override fun currentPin(): String? = sharedPrefs.getString(PIN, null)

    override fun enabled(): Boolean {
        return currentPin() != null
    }

    override fun setPin(str: String) {
        // apply saves in the background, but reads see the new PIN at once.
        sharedPrefs.edit().putString(PIN, str).apply()
    }

    override fun validatePin(pinStr: String): Boolean {
        return pinStr == currentPin()
    }

    companion object {
        val PIN = "key_pin_privatebrowser"
    }
}
