/*
 * Stores app state in the default shared preferences: typed values, event counters and
 * usage-metric progress. get and set map five value types onto the matching preference calls.
 * thingHappened increments a counter under a key, and getAppMetricState checks those counters
 * against each metric's thresholds. consumed marks a metric finished, which overrides its counts.
 * BillingManager uses sharedPreferences directly for its ownership flags.
 */
package com.allero.privatebrowser

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.allero.privatebrowser.domain.IDao
import com.allero.privatebrowser.toolbox.AppMetrics
import org.slf4j.LoggerFactory
import timber.log.Timber

class Dao(internal var context: Context) : IDao {
    companion object {
        val logger = LoggerFactory.getLogger(Dao::class.java)

        val HOMEPAGE = "homepage"
        val NAV_DRAWER_SHOWN = "nav_drawer_shown"
        val PROMPTED_PIN_SETUP = "prompted_pin_setup"
        @Suppress("MemberVisibilityCanBePrivate")
        val HAS_SHOWN_FREE_PRO_UPGRADE_CONGRATS = "has_shown_free_pro_upgrade_congrats"
        val AD_BLOCKER_UPSELL_SHOWN = "ad_blocker_upsell_shown"
    }

    fun consumed(appMetric: AppMetrics) {
        sharedPreferences.edit().putBoolean(appMetric.consumedKey, true).apply()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: String, ofClass: Class<T>): T? {
        if (!sharedPreferences.contains(key)) {
            return null
        }
        when ((ofClass as Class<Any>).kotlin.qualifiedName) {
            String::class.qualifiedName -> return sharedPreferences.getString(key, null) as T
            Int::class.qualifiedName -> return sharedPreferences.getInt(key, 0) as T
            Long::class.qualifiedName -> return sharedPreferences.getLong(key, 0) as T
            Float::class.qualifiedName -> return sharedPreferences.getFloat(key, 0f) as T
            Boolean::class.qualifiedName -> return sharedPreferences.getBoolean(key, false) as T
        }
        logger.error("cannot handle type: $ofClass", Throwable())
        return null
    }

    // Returns 2 if consumed, 0 if any dimension count is below its threshold, otherwise 1.
    fun getAppMetricState(appMetric: AppMetrics): Int {
        // Checked first, so a consumed metric stays consumed whatever its counts.
        if (sharedPreferences.getBoolean(appMetric.consumedKey, false)) {
            return AppMetrics.CONSUMED
        }
        // Every dimension must reach its threshold, and a missing count reads as 0. For example,
        // with a threshold of 3, a count of 2 stops here, while a count of 3 passes.
        appMetric.dimensions.forEach { dimension ->
            val count = sharedPreferences.getInt(dimension.first, 0)
            if (count < dimension.second) {
                Timber.d("${dimension.first} has not been met: $count < ${dimension.second}")
                return AppMetrics.NOT_READY
            }
        }
        return AppMetrics.READY
    }

    val sharedPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    override fun <T> set(key: String, value: T) {
        val sharedPreferencesEditor = sharedPreferences.edit()
        // A value of any other type, or null, matches no branch, so nothing is written, although
        // apply still runs.
        when (value) {
            is String -> sharedPreferencesEditor.putString(key, value)
            is Int -> sharedPreferencesEditor.putInt(key, value)
            is Long -> sharedPreferencesEditor.putLong(key, value)
            is Float -> sharedPreferencesEditor.putFloat(key, value)
            is Boolean -> sharedPreferencesEditor.putBoolean(key, value)
        }
        sharedPreferencesEditor.apply()
    }


    fun thingHappened(category: String) {
        // A counter that has never been set starts at 0, so the first call stores 1.
        val oldValue = sharedPreferences.getInt(category, 0)
        sharedPreferences.edit().putInt(category, oldValue + 1).apply()
    }
}
