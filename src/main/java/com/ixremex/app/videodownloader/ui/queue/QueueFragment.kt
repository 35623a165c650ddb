/*
 * Binds the player's queue to a draggable list. Each edit writes the new order into
 * TubePlayer.queue and its LiveData, and the list redraws from that LiveData and from
 * currentMedia.
 */
package com.ixremex.app.videodownloader.ui.queue

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.kirich1409.viewbindingdelegate.viewBinding
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.ixremex.app.videodownloader.adapter.QueueAdapter
import com.ixremex.app.videodownloader.databinding.FragmentQueueBinding
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The player's queue under the expanded player: marks the playing item, plays a tapped one,
 * reorders by the drag handle and removes an item with its close button.
 */
@AndroidEntryPoint(Fragment::class)
class QueueFragment : Hilt_QueueFragment(R.layout.fragment_queue) {
    private val binding by viewBinding(FragmentQueueBinding::bind)

    @Inject
    lateinit var tubePlayer: TubePlayer

    @Inject
    lateinit var queueAdapter: QueueAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A drag starts only from the img_drag handle, never on long press.
        queueAdapter.draggableModule.apply {
            isDragEnabled = true
            toggleViewId = R.id.img_drag
            isDragOnLongPressEnabled = false
            setOnItemDragListener(object : OnItemDragListener {
                override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {}

                override fun onItemDragMoving(
                    source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int
                ) {}

                override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                    // After a drop, the adapter's order becomes the player's queue; rows that are
                    // not PlayerItem are left out.
                    updateQueue(queueAdapter.data.filterIsInstance<PlayerItem>())
                }
            })
        }
        queueAdapter.setOnItemClickListener { _, _, position ->
            val item = queueAdapter.getItem(position)
            // Keeps the queue as it is; play copies it.
            if (item is PlayerItem) tubePlayer.play(item, tubePlayer.queue)
        }
        queueAdapter.setOnItemChildClickListener { _, childView, position ->
            val item = queueAdapter.getItem(position)
            // Removes the item by identity, so an equal copy elsewhere in the queue stays.
            if (childView.id == R.id.btn_download_options && item is PlayerItem) {
                updateQueue(tubePlayer.queue.filterNot { it === item })
            }
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = queueAdapter

        // Skips setList when the adapter already holds these items, as it does after its own drag.
        tubePlayer._currentQueue.observe(viewLifecycleOwner) { if (queueAdapter.data != it) queueAdapter.setList(it) }
        // Redraws every row so the playing mark moves.
        tubePlayer.currentMedia.observe(viewLifecycleOwner) { queueAdapter.notifyDataSetChanged() }
    }

    /**
     * Edits queue in place because it cannot be reassigned from here. media is left alone, so
     * after removing the playing item, nextItem falls back to the first item.
     */
    private fun updateQueue(items: List<PlayerItem>) {
        tubePlayer.queue.clear()
        tubePlayer.queue.addAll(items)
        tubePlayer._currentQueue.value = ArrayList(items)
    }

    /** Scrolls the list to the playing item. */
    fun moveToPlayingPosition() {
        // Without a view there is no binding to scroll.
        if (view == null) return
        val position = queueAdapter.data.indexOfFirst { it is PlayerItem && it.id == tubePlayer.media.id }
        // Puts the playing row at the top; nothing happens when it is not in the list.
        if (position >= 0) (binding.recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }
}
