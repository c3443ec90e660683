/*
 * Sends tracking events to Firebase Analytics. Each event is named by joining category and action
 * with an underscore, and carries both, plus any label and value, as bundle parameters. Screen
 * tracking does nothing.
 */
package com.allero.privatebrowser.data

import android.content.Context
import android.os.Bundle

import com.allero.privatebrowser.domain.Tracker
import com.google.firebase.analytics.FirebaseAnalytics

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FirebaseTracker(context: Context) : Tracker {
    private val firebaseTracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)

    override fun trackEvent(category: String, action: String, label: String?, value: Long?) {
        try {
            val bundle = Bundle()
            bundle.putString("category", category)
            bundle.putString("action", action)
            label?.let { bundle.putString("label", it) }
            value?.let { bundle.putLong("value", value) }
            // For example, category "menu" and action "open" log an event named "menu_open".
            firebaseTracker.logEvent("%s_%s".format(category, action), bundle)
        }
        catch (e: Exception) {
            // An exception while building or logging the event is logged here and not rethrown, so
            // it does not reach the caller.
            logger.error(e.message, e)
        }
    }

    override fun trackScreen(screenName: String) {
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(FirebaseTracker::class.java)
    }
}
