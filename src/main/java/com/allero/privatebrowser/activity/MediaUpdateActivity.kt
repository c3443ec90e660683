/*
 * Shows the progress of a media update and sends the user to the browser once it finishes. The
 * activity observes mediaUpdater only while resumed, and each notification re-reads its state to
 * redraw the subtitle and progress bar.
 */
package com.allero.privatebrowser.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.allero.privatebrowser.R
import com.allero.privatebrowser.domain.Finished
import com.allero.privatebrowser.domain.InProgress
import com.allero.privatebrowser.domain.MediaUpdater
import com.allero.privatebrowser.domain.NotStarted
import com.github.browep.dsdi.DependencySupplier

import java.text.MessageFormat
import java.util.Observable
import java.util.Observer

import javax.inject.Inject

class MediaUpdateActivity : AppCompatActivity(), Observer {

    @Inject lateinit var mediaUpdater: MediaUpdater

    /**
     * Renders whatever state mediaUpdater holds now, so it can be called repeatedly from onResume
     * and from every observer notification.
     */
    private fun updateSubtitleText() {
        val state = mediaUpdater.state
        val subtitle = findViewById<TextView>(R.id.subtitle)
        subtitle.text = when (state) {
            is NotStarted      -> getString(R.string.media_update_initializing)
            is InProgress      -> {
                // update progress bar
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                // Integer percentage, e.g. 3 of 12 finished gives 300 / 12 = 25; multiplying first
                // keeps small fractions from truncating to zero, and total must be above zero.
                progressBar.progress = 100 * state.finished / state.total

                MessageFormat.format(
                        getString(R.string.updating_media_subtitle),
                        state.finished.toString(),
                        state.total.toString()
                )
            }
            is Finished        -> {
                // update progress bar
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.progress = 100

                // go back to the browser, once however many notifications read Finished
                if (!isFinishing) {
                    // isFinishing becomes true after finish(), so later Finished notifications
                    // skip this block and start no second browser activity.
                    startActivity(Intent(this@MediaUpdateActivity, WebBrowserActivity::class.java))
                    finish()
                }
                getString(R.string.media_update_done)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_update)
        (applicationContext as DependencySupplier.CanInject).inject(this)
    }

    override fun onPause() {
        // Unregistering before pausing stops notifications from redrawing a hidden screen and
        // drops the Observable's reference to this activity.
        mediaUpdater.deleteObserver(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Draws the current state before subscribing, so an update that finished while paused is
        // still handled without a further notification.
        updateSubtitleText()
        mediaUpdater.addObserver(this)
    }

    // Observer
    override fun update(o: Observable?, arg: Any?) {
        updateSubtitleText()
    }
}
