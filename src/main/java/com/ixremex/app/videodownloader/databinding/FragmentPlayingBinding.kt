/*
 * Binds fragment_playing's MotionLayout root to nine children, all resolved at construction. They
 * are an expanded set and a collapsed set of title, artist and button views, plus the player
 * frame, the queue container and the progress view.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding
import com.ixremex.app.videodownloader.ui.playing.CollapsedPlayerProgress
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_playing.xml; its root is also [rootView] (id root_view).
 */
class FragmentPlayingBinding private constructor(private val rootLayout: MotionLayout) : ViewBinding {
    /**
     * The same object as getRoot, not a lookup, so the root's own id is never checked.
     */
    val rootView: MotionLayout = rootLayout
    val playerView: FrameLayout = rootLayout.need(R.id.player_view)
    val tvTitleExpanded: TextView = rootLayout.need(R.id.tv_title_expanded)
    val tvArtistExpanded: TextView = rootLayout.need(R.id.tv_artist_expanded)
    val btnDownloadExpanded: ImageButton = rootLayout.need(R.id.btn_download_expanded)
    val fragmentQueue: FragmentContainerView = rootLayout.need(R.id.fragment_queue)
    val tvTitleCollapsed: TextView = rootLayout.need(R.id.tv_title_collapsed)
    val tvArtistCollapsed: TextView = rootLayout.need(R.id.tv_artist_collapsed)
    val btnCloseCollapsed: ImageButton = rootLayout.need(R.id.btn_close_collapsed)
    /**
     * Its declared type is checked by the cast at this assignment, so a view of another class
     * fails construction with ClassCastException.
     */
    val playerProgressCollapsed: CollapsedPlayerProgress = rootLayout.need(R.id.player_progress_collapsed)

    override fun getRoot(): MotionLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentPlayingBinding(view as MotionLayout)
    }
}
