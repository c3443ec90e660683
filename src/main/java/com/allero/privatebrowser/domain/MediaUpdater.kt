/*
 * Observable base for media updaters: current state, whether work exists, and the stored
 * finish-flag key.
 */
package com.allero.privatebrowser.domain

import java.util.Observable

abstract class MediaUpdater : Observable() {

    abstract val state: MediaUpdateState

    abstract fun workPossible() : Boolean

    companion object {
        const val FINISHED = "media_update_finished"
    }
}
