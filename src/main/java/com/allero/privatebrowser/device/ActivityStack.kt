/*
 * Tracks created activities through lifecycle callbacks. Each creation appends to the list and
 * each destruction removes from it; the other callbacks do nothing. The list is kept in creation
 * order and tells how many activities are alive, and whether the current one is alone or sits only
 * above an activity implementing Ignore.
 */
package com.allero.privatebrowser.device

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SuppressLint("NewApi")
class ActivityStack : Application.ActivityLifecycleCallbacks {
    private val createdActivities = mutableListOf<Activity?>()

    /**
     * True when one activity exists, or when two exist and the first one created implements
     * Ignore. currentActivity itself is not checked.
     */
    fun aloneOrJustLauncherBelow(currentActivity: Activity): Boolean {
        return createdActivities.size == 1 ||
                (createdActivities.size == 2 && createdActivities[0] is Ignore)
    }

    fun getStackCount(): Int {
        logger.debug("Activity Stack (" + createdActivities.count() + "):\n")
        for (activity in createdActivities) {
            logger.debug(activity.toString())
        }
        return createdActivities.size
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        createdActivities.add(activity)
    }

    override fun onActivityStarted(activity: Activity?) {}

    override fun onActivityResumed(activity: Activity?) {}

    override fun onActivityPaused(activity: Activity?) {}

    override fun onActivityStopped(activity: Activity?) {}

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity?) {
        createdActivities.remove(activity)
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(ActivityStack::class.java)
    }

    interface Ignore
}
