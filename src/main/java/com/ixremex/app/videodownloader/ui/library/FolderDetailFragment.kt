/*
 * Shows the videos of one folder, named by the navigation argument, in a list loaded through
 * LibraryViewModel, and switches between an empty view and the list as uiState changes. Tapping a
 * Video row plays it with the adapter's other Video rows as a queue and then shows the player held
 * in the activity-scoped PlayerSharedViewModel. The options button on a Video row asks for
 * confirmation, deletes the media file by its URL, and only after that removes its download rows.
 * On Android R and later the deletion needs a system confirmation, so the row-removal callback
 * waits in pendingRowsDelete until deleteVideoLauncher returns.
 */
package com.ixremex.app.videodownloader.ui.library

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ixremex.app.videodownloader.adapter.LibraryAdapter
import com.ixremex.app.videodownloader.databinding.FragmentFolderDetailBinding
import com.ixremex.app.videodownloader.databinding.TubeErrorBinding
import com.ixremex.app.videodownloader.ext.runWithTryCatch
import com.ixremex.app.videodownloader.ext.toPlayerItem
import com.ixremex.app.videodownloader.model.DownloadAndVideo
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.player.PlayerSharedViewModel
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.ui.base.BaseFragment
import com.ixremex.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BaseFragment::class)
class FolderDetailFragment : Hilt_FolderDetailFragment(R.layout.fragment_folder_detail) {

    @Inject
    lateinit var libraryAdapter: LibraryAdapter

    private val binding by viewBinding(FragmentFolderDetailBinding::bind)
    private val viewModel: LibraryViewModel by viewModels()
    private val args: FolderDetailFragmentArgs by navArgs()
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()

    @Inject
    lateinit var tubePlayer: TubePlayer

    /**
     * Receives the answer to the system delete request. Only RESULT_OK runs the waiting row
     * removal and reloads the folder, and the callback is cleared on every result, so a cancelled
     * request leaves the rows in place and cannot fire later.
     */
    val deleteVideoLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            pendingRowsDelete?.invoke()
            viewModel.getFolderVideo(args.folder.name)
        }
        pendingRowsDelete = null
    }
    /**
     * Set just before the delete request is launched on R and later, then consumed and cleared by
     * deleteVideoLauncher.
     */
    private var pendingRowsDelete: (() -> Unit)? = null

    private val adapterListener = AdapterListener()

    /**
     * Sets up the list and toolbar, subscribes to uiState, and only then asks the view model to
     * load the folder's videos.
     */
    override fun onViewCreated(view: View) {
        val recyclerView = binding.recyclerView

        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            addItemDecoration(TubeVerticalItemDecoration())
            adapter = libraryAdapter
        }
        libraryAdapter.setOnItemClickListener(adapterListener)
        libraryAdapter.setOnItemChildClickListener(adapterListener)

        binding.toolBar.apply {
            title = args.folder.name
            setNavigationOnClickListener {
                findNavController().navigateUp()
            }
        }

        viewModel.uiState.observe(viewLifecycleOwner) {
            when (it) {
                is EmptyState -> {
                    libraryAdapter.setEmptyView(
                        TubeErrorBinding.inflate(layoutInflater).apply {
                            tvTitle.setText(R.string.empty_error_title)
                            imgError.setImageResource(R.drawable.ic_error_empty)
                            // Keeps the container's existing layout params if it has any,
                            // otherwise creates wrap-content ones. Either way they are cast to
                            // RelativeLayout params so CENTER_IN_PARENT can center the error view.
                            errorContainer.layoutParams =
                                ((errorContainer.layoutParams ?: RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                )) as RelativeLayout.LayoutParams).apply {
                                    addRule(RelativeLayout.CENTER_IN_PARENT)
                                }
                        }.root
                    )
                    // Clears the data so the adapter shows the empty view that was just set.
                    libraryAdapter.setNewInstance(null)
                }

                is ContentState -> {
                    libraryAdapter.removeEmptyView()
                    // Removes any earlier empty view and hands the adapter a mutable copy of the
                    // loaded items.
                    libraryAdapter.setNewInstance(it.data.toMutableList())
                }

                else -> {}
            }
        }
        viewModel.getFolderVideo(args.folder.name)
    }

    inner class AdapterListener : OnItemClickListener, OnItemChildClickListener {

        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Child clicks on rows that are not Video are ignored.
            if (libraryAdapter.getItem(position) is Video) {
                when (view.id) {
                    R.id.btn_download_options -> {
                        val video = libraryAdapter.getItem(position) as Video
                        AlertDialog.Builder(requireContext()).setTitle(R.string.delete)
                            .setMessage(resources.getString(R.string.message_delete, video.title))
                            .setNegativeButton(android.R.string.cancel) { _, _ -> }
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                // As in the library, the download rows go only once the file is deleted.
                                val deleteRows = viewModel.deleteDownload(video.url)
                                // The video URL is used as the content URI to delete.
                                val uri = Uri.parse(video.url)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // On R and later the app cannot delete the file itself, so the
                                    // rows wait here until the user confirms the system request.
                                    pendingRowsDelete = deleteRows
                                    val request = MediaStore.createDeleteRequest(requireContext().contentResolver, listOf(uri))
                                    deleteVideoLauncher.launch(IntentSenderRequest.Builder(request).build())
                                } else {
                                    // The rows are removed only if delete returns without
                                    // throwing, because both calls are in the same block. The
                                    // reload after the block runs whether or not the delete
                                    // succeeded.
                                    runWithTryCatch {
                                        requireContext().contentResolver.delete(uri, null, null)
                                        deleteRows()
                                    }
                                    viewModel.getFolderVideo(args.folder.name)
                                }
                            }.show()

                    }
                }
            }


        }

        /**
         * Starts playback of the tapped Video. The queue holds every Video in the adapter in list
         * order, but DownloadAndVideo entries stay only when download.status is 3. Each remaining
         * entry is converted to a PlayerItem through its own toPlayerItem.
         */
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Only Video rows start playback.
            val item = libraryAdapter.getItem(position)
            if (item is Video) {
                tubePlayer.play(
                    item.toPlayerItem(),
                    libraryAdapter.data.filterIsInstance<Video>()
                        .filterNot<ListItem> { it is DownloadAndVideo && it.download.status != 3 }
                        .map {
                            when (it) {
                                is Video -> it.toPlayerItem()
                                is DownloadAndVideo -> it.toPlayerItem()
                                else -> PlayerItem.EMPTY
                            }
                        })
                // Shown after play has been called, so the player opens with the item and queue
                // already set.
                playerSharedViewModel.showPlayer()

            }
        }
    }

}
