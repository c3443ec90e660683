package com.allero.privatebrowser.data

import android.content.Intent

/**
 * Decides whether a URL carried by an [Intent] is one the browser handles itself.
 */
interface UrlOpener {
    /**
     * Returns true if the data of the provided [Intent] is a URL the browser handles itself.
     */
    fun shouldHandle(intent: Intent): Boolean
}
