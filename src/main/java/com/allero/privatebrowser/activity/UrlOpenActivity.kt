/*
 * Runs briefly on each launch and never shows a screen. It asks urlOpener whether the incoming
 * intent should be handled and asks activityStack whether this activity is alone or has only the
 * launcher below it. Only when both checks pass does it start the intent built by
 * launcherAppLogic. It finishes in every case.
 */
package com.allero.privatebrowser.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.allero.privatebrowser.data.UrlOpener
import com.allero.privatebrowser.device.ActivityStack
import com.allero.privatebrowser.logic.LauncherAppLogic
import com.github.browep.dsdi.DependencySupplier
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UrlOpenActivity: AppCompatActivity()
{
    @Inject
    lateinit var urlOpener: UrlOpener

    @Inject
    lateinit var activityStack: ActivityStack

    @Inject
    lateinit var launcherAppLogic: LauncherAppLogic

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Logs each extra as key->value on its own line; the safe calls print null instead of
        // throwing when there are no extras.
        logger.debug("onCreate, intent: $intent ->\n data:${intent.data}\n${intent?.extras?.keySet()?.map { it + "->" + intent.extras?.get(it)}?.joinToString(separator = "\n")}")
        (applicationContext as DependencySupplier.CanInject).inject(this)

        // Used only in the debug log below.
        val stackCount = activityStack.getStackCount()

        val shouldHandle = urlOpener.shouldHandle(intent)
        val isAlone = activityStack.aloneOrJustLauncherBelow(this)

        logger.debug("stackCount: $stackCount, shouldHandle: $shouldHandle isAlone: $isAlone")

        // When either check fails, nothing is started and the activity just finishes.
        if (shouldHandle && isAlone)
        {
            val launchIntent = launcherAppLogic.createLaunchIntent(this)

            startActivity(launchIntent)
        }

        finish()
    }

    companion object
    {
        val logger: Logger = LoggerFactory.getLogger(UrlOpenActivity::class.java)
    }
}
