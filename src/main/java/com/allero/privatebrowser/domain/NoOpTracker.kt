/*
 * Tracker that discards every screen and event call; the updater's default.
 */
package com.allero.privatebrowser.domain

class NoOpTracker : Tracker {
    override fun trackScreen(screenName: String) {}
    override fun trackEvent(category: String, action: String, label: String?, value: Long?) {}
}
