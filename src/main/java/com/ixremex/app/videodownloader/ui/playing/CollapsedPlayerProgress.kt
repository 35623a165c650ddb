/*
 * Polls the shared TubePlayer on the view's own message queue and draws the position as a fraction
 * of 1000.
 */
package com.ixremex.app.videodownloader.ui.playing

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import com.ixremex.app.videodownloader.player.TubePlayer
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * The thin progress line of the collapsed player. While [keepUpdatingPosition] is true and the
 * view is attached it shows the [TubePlayer] position every 500 ms.
 */
class CollapsedPlayerProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    /** Reaches the app's [TubePlayer] from a view built by the layout inflater. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PlayerEntryPoint {
        fun tubePlayer(): TubePlayer
    }

    /**
     * Resolved on the first tick, not when the view is inflated.
     */
    private val tubePlayer by lazy {
        EntryPointAccessors.fromApplication(context, PlayerEntryPoint::class.java).tubePlayer()
    }

    private val tick = object : Runnable {
        override fun run() {
            val duration = tubePlayer.duration
            // Example: 30,000 ms of 120,000 gives 30000 * 1000 / 120000 = 250; an unknown or zero
            // duration shows 0.
            progress = if (duration > 0) (tubePlayer.currentPosition * max / duration).toInt() else 0
            // Re-posts itself until removeCallbacks stops it.
            postDelayed(this, 500)
        }
    }

    var keepUpdatingPosition = false
        set(value) {
            field = value
            // Removing first means that setting true twice never starts a second loop.
            removeCallbacks(tick)
            // When the view is not attached, onAttachedToWindow starts the loop instead.
            if (value && isAttachedToWindow) post(tick)
        }

    init {
        max = 1000
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (keepUpdatingPosition) post(tick)
    }

    override fun onDetachedFromWindow() {
        // Stops polling once detached; reattaching restarts it if updating is still enabled.
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
