/*
 * Entry activity: on creation it asks the injected LauncherAppLogic for an intent and starts it.
 * ActivityStack.Ignore marks it for ActivityStack to treat specially.
 */
package com.allero.privatebrowser.activity

import android.os.Bundle
import com.allero.privatebrowser.device.ActivityStack
import com.allero.privatebrowser.logic.LauncherAppLogic
import com.github.browep.dsdi.DependencySupplier
import javax.inject.Inject

@DependencySupplier.HasInjectees
open class LauncherActivity : BaseActivity(), ActivityStack.Ignore {

    @Inject
    lateinit var launcherLogic: LauncherAppLogic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as DependencySupplier.CanInject).inject(this)

        val launchIntent = launcherLogic.createLaunchIntent(this)
        startActivity(launchIntent)
    }

    override fun onRestart() {
        super.onRestart()
        // When the user comes back here later, the activity finishes instead of staying on screen.
        finish()
    }

}
