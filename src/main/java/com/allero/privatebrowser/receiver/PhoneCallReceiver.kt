/*
 * Has the application inject this receiver's dependencies, then passes context and intent to the
 * injected logic.
 */
package com.allero.privatebrowser.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.allero.privatebrowser.logic.PhoneCallReceiverLogic
import com.github.browep.dsdi.DependencySupplier
import javax.inject.Inject

class PhoneCallReceiver : BroadcastReceiver() {
    @Inject
    lateinit var phoneCallReceiverLogic: PhoneCallReceiverLogic

    /**
     * Injection must come first, because reading the lateinit field before it is assigned throws.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        (context?.applicationContext as DependencySupplier.CanInject).inject(this)

        phoneCallReceiverLogic.onReceive(context, intent)
    }
}
