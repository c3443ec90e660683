/*
 * Runs posted functions on the thread whose looper was current when this handler was created.
 */
package com.allero.privatebrowser.toolbox

import android.os.Handler
import com.allero.privatebrowser.domain.Runner

class HandlerRunner : Handler(), Runner {
    override fun post(function: () -> Unit) {
        post(Runnable { function() })
    }
}
