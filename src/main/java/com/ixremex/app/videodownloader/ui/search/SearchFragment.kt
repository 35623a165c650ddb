/*
 * Shows a search field over a paged list of video results and starts playback or the download
 * sheet from a tapped row. SearchViewModel owns the query, page and accumulated results, and the
 * fragment only mirrors them. The results observer replaces the adapter's rows for a first page or
 * a freshly created view, and appends only the new rows otherwise. The adapter's load-more
 * callback asks the view model for the next page, and the error observer releases a spinning
 * load-more footer before it clears the error flag.
 */
package com.ixremex.app.videodownloader.ui.search

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.ixremex.app.videodownloader.ActivityNavDirections
import com.ixremex.app.videodownloader.UpdateActivity
import com.ixremex.app.videodownloader.adapter.SearchAdapter
import com.ixremex.app.videodownloader.databinding.FragmentSearchBinding
import com.ixremex.app.videodownloader.ext.toPlayerItem
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.player.PlayerSharedViewModel
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import com.ixremex.app.videodownloader.util.AppConfig
import com.ixremex.app.videodownloader.util.goByActivity
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The home tab's search screen: a query field, the search ad and the results, a page more each
 * time the list reaches its end. A tap plays a result with the others queued; its download button
 * opens the quality sheet.
 */
@AndroidEntryPoint(Fragment::class)
class SearchFragment : Hilt_SearchFragment(R.layout.fragment_search) {
    private val binding by viewBinding(FragmentSearchBinding::bind)
    /**
     * Scoped to the fragment rather than its view, so the query and loaded pages outlive a
     * recreated view.
     */
    private val viewModel: SearchViewModel by viewModels()
    /**
     * Scoped to the activity, so the player state is shared with the other screens that show it.
     */
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()

    @Inject
    lateinit var searchAdapter: SearchAdapter

    @Inject
    lateinit var tubePlayer: TubePlayer

    /** False until the adapter holds the view model's rows for this view. */
    private var synced = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The injected adapter belongs to the fragment and survives view recreation, and LiveData
        // redelivers its latest state to the new observer. Resetting the flag makes that first
        // delivery replace the rows instead of appending the last page a second time.
        synced = false
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.addItemDecoration(TubeVerticalItemDecoration())
        // Reserves space equal to playing_peek_height dp at the end of the list, so the last rows
        // can scroll clear of a bar of that height.
        binding.recyclerView.setPadding(
            0, 0, 0, SizeUtils.dp2px(resources.getInteger(R.integer.playing_peek_height).toFloat())
        )
        binding.recyclerView.adapter = searchAdapter

        searchAdapter.setOnItemClickListener { _, _, position ->
            val video = searchAdapter.getItem(position) as? Video ?: return@setOnItemClickListener
            // The queue holds only the pages loaded so far, in adapter order.
            val results = searchAdapter.data.filterIsInstance<Video>()
            tubePlayer.play(video.toPlayerItem(), results.map { it.toPlayerItem() })
            playerSharedViewModel.showPlayer()
        }
        searchAdapter.setOnItemChildClickListener { _, child, position ->
            val video = searchAdapter.getItem(position) as? Video ?: return@setOnItemChildClickListener
            if (child.id == R.id.btn_download_options) download(video)
        }
        searchAdapter.loadMoreModule.setOnLoadMoreListener {
            // loadMore refuses when there is no next page, when the results belong to an older
            // query or when a request is running. The footer is then ended instead of being left
            // spinning.
            if (!viewModel.loadMore()) searchAdapter.loadMoreModule.loadMoreEnd(true)
        }

        binding.searchInput.setOnEditorActionListener { input, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                KeyboardUtils.hideSoftInput(input)
                // A null text becomes an empty query, which the view model treats as clearing the
                // results.
                viewModel.search(input.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }

        viewModel.results.observe(viewLifecycleOwner) { state ->
            if (!synced || state.page <= 1) {
                searchAdapter.setNewInstance(state.videos.toMutableList<ListItem>())
                synced = true
            } else {
                searchAdapter.addData(state.added)
            }
            if (state.hasMore) {
                searchAdapter.loadMoreModule.loadMoreComplete()
            } else {
                // A single or empty page ends the footer hidden (true), while the end of several
                // pages ends it shown (false).
                searchAdapter.loadMoreModule.loadMoreEnd(state.page <= 1)
            }
        }
        viewModel.error.observe(viewLifecycleOwner) { failed ->
            if (failed) {
                // Only a failed next page has a footer that is loading. loadMoreFail lets the user
                // retry it, while a failed first search only shows the toast.
                if (searchAdapter.loadMoreModule.isLoading) searchAdapter.loadMoreModule.loadMoreFail()
                ToastUtils.showShort(R.string.something_wrong)
                // Lowers the flag so a later view's re-observation does not toast the same failure
                // again.
                viewModel.errorShown()
            }
        }
    }

    private fun download(video: Video) {
        // When remote config names another package, a download leads to UpdateActivity instead of
        // the quality sheet.
        if (AppConfig.isRepublishPackageValid()) {
            requireActivity().startActivity(Intent(requireActivity(), UpdateActivity::class.java))
        } else {
            // The quality sheet belongs to the activity's graph, while this fragment sits in a
            // nested host, so navigation goes through the activity's controller.
            goByActivity(ActivityNavDirections.actionGlobalToQuality(video, "download", null))
        }
    }
}
