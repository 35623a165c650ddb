/*
 * Robolectric tests of the playing sheet inside HomeFragment, run against the loopback video
 * service through ServedApp. A result tap plays it with the search results as the queue that
 * QueueFragment lists. The tests drive the queue, the sheet and the quality sheet, and compare the
 * player's state with the views. The getters look fragments and views up again on every call, so
 * they follow navigation, but they need activity from startAndSearch. The tall screen lets more
 * queue rows lay out, and findViewHolderForAdapterPosition finds only laid-out ones.
 */
package com.ixremex.app.videodownloader

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior.*
import com.ixremex.app.videodownloader.model.*
import com.ixremex.app.videodownloader.ui.playing.PlayingFragment
import com.ixremex.app.videodownloader.ui.quality.*
import com.ixremex.app.videodownloader.ui.queue.QueueFragment
import com.ixremex.downloader.app.videodownloader.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class PlayTest : ServedApp() {
    private val playing get() = home.childFragmentManager.findFragmentById(R.id.fragment_playing) as PlayingFragment
    private val player get() = playing.tubePlayer
    private val queue get() = playing.childFragmentManager.findFragmentById(R.id.fragment_queue) as QueueFragment
    private val queued get() = queue.requireView() as RecyclerView
    private val sheet get() = from(activity.findViewById<View>(R.id.fragment_playing))
    /**
     * A missing item gives the string "null", so endsWith checks fail instead of throwing.
     */
    private val uri get() = "${player.currentMediaItem?.localConfiguration?.uri}"

    /** Taps result [position], waits for the default (first) stream and the expanded sheet. */
    private fun playResult(position: Int) {
        results.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        until("playing") { uri.endsWith("/media/video_144p.mp4") && sheet.state == STATE_EXPANDED }
        idle()
    }

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    private fun view(id: Int) = playing.requireView().findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun queueRow(position: Int) = queued.findViewHolderForAdapterPosition(position)!!

    @Test
    fun tappingResultPlaysItInSheetWithResultsQueued() {
        startAndSearch("music")
        playResult(0)
        assertEquals("v01" to "144p", player.media.id to player.quality)
        assertEquals("Relaxing piano music for sleep", text(R.id.tv_title_expanded))
        // Only four titles are compared because only laid-out rows are read; the adapter count
        // covers all ten.
        assertEquals(search.searchAdapter.data.map { (it as Video).title }.take(4), titles(queued).take(4))
        assertEquals(10, queue.queueAdapter.itemCount)
    }

    @Test
    fun removingAndReorderingQueueChangesWhatPlaysNext() {
        startAndSearch("music")
        playResult(0)
        // A queue row's options button removes that item, here v02.
        queueRow(1).itemView.findViewById<View>(R.id.btn_download_options).performClick()
        idle()
        assertEquals(listOf("v01", "v03", "v04", "v05"), player.queue.take(4).map { it.id })
        assertEquals(9, queue.queueAdapter.itemCount)

        // The drag callbacks are driven directly: moving row 3, v05, onto row 1 puts it right
        // after v01.
        val drag = queue.queueAdapter.draggableModule
        val from = queueRow(3)
        drag.onItemDragStart(from)
        drag.onItemDragMoving(from, queueRow(1))
        drag.onItemDragEnd(from)
        idle()
        assertEquals(listOf("v01", "v05", "v03", "v04"), player.queue.take(4).map { it.id })

        // Next follows the edited queue, so v05 plays.
        view(R.id.exo_next).performClick()
        until("next item") { player.media.id == "v05" }
        assertEquals("Morning music with birds and rain", text(R.id.tv_title_collapsed))
    }

    @Test
    fun backCollapsesSheetCloseClearsQueueThenBackOffersExit() {
        startAndSearch("cat")
        playResult(2)
        // Back only collapses the sheet; v22, the third "cat" result, keeps playing.
        back()
        until("collapsed sheet") { sheet.state == STATE_COLLAPSED }
        assertEquals("v22", player.media.id)

        // Closing empties the player and the queue and sets the peek height to 0, so the next back
        // leaves for exitAdFragment.
        view(R.id.btn_close_collapsed).performClick()
        idle()
        assertEquals(PlayerItem.EMPTY to 0, player.media to player.mediaItemCount)
        assertEquals(listOf(0, 0, 0), listOf(player.queue.size, queue.queueAdapter.itemCount, sheet.peekHeight))
        back()
        idle()
        assertEquals(R.id.exitAdFragment, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun qualitySheetPlaysSameVideoAtChosenQuality() {
        startAndSearch("piano")
        playResult(1)
        view(R.id.tv_quality).performClick()
        idle()
        val sheet = top(QualityFragment::class.java)
        val args = QualityFragmentArgs.fromBundle(sheet.requireArguments())
        assertEquals(Triple("play", "144p", "v08"), Triple(args.action, args.playQuality, args.video.id))
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The rows must be laid out as well, since the next step clicks a view holder.
        until("qualities") { sheet.qualityAdapter.data.size == 3 && list.childCount == 3 }

        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The row click only selects; btn_ok applies the choice, switching the same video v08 to
        // the 360p stream.
        sheet.requireView().findViewById<View>(R.id.btn_ok).performClick()
        until("360p stream") { uri.endsWith("/media/video_360p.mp4") }
        assertEquals("v08" to "360p", player.media.id to player.quality)
        assertEquals("360p", text(R.id.tv_quality))
    }
}
