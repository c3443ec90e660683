/*
 * Analytics sink for screen views and events, where label and value are optional.
 */
package com.allero.privatebrowser.domain

interface Tracker {
    fun trackScreen(screenName: String)
    fun trackEvent(category: String, action: String, label: String? = null, value: Long? = null)
}
