/*
 * Shows the user's video library either as folders or as a flat list of videos, depending on the
 * "library_type" value kept in CacheDiskUtils, and lets the user open, play or delete entries.
 * Setup in onViewCreated wires the list, the listeners and the LibraryViewModel state observer,
 * then either shows a grant button or goes straight to the read-videos permission check. Once the
 * permission is granted, getLibraryData asks the view model for folders or videos, and the
 * observed state fills the adapter or shows the empty view. Deleting a video hands the
 * download-row cleanup to deleteVideoLauncher through pendingRowsDelete whenever the system must
 * confirm the deletion first.
 */
package com.ixremex.app.videodownloader.ui.library

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.PermissionUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ixremex.app.videodownloader.adapter.LibraryAdapter
import com.ixremex.app.videodownloader.databinding.FragmentLibraryBinding
import com.ixremex.app.videodownloader.databinding.TubeErrorBinding
import com.ixremex.app.videodownloader.databinding.ViewAskPermissionBinding
import com.ixremex.app.videodownloader.ext.toPlayerItem
import com.ixremex.app.videodownloader.model.DownloadAndVideo
import com.ixremex.app.videodownloader.model.Folder
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.player.PlayerSharedViewModel
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import com.ixremex.app.videodownloader.util.AppPermissionUtils
import com.ixremex.app.videodownloader.util.go
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt injects libraryAdapter and tubePlayer into this fragment before onViewCreated uses them.
 */
@AndroidEntryPoint(Fragment::class)
class LibraryFragment : Hilt_LibraryFragment(R.layout.fragment_library) {
    private val binding by viewBinding(FragmentLibraryBinding::bind)
    /**
     * Scoped to this fragment, so it supplies the folder or video state only for this screen.
     */
    private val viewModel: LibraryViewModel by viewModels()
    /**
     * Scoped to the host activity, so showPlayer reaches player UI that lives outside this
     * fragment.
     */
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()

    @Inject
    lateinit var libraryAdapter: LibraryAdapter

    @Inject
    lateinit var tubePlayer: TubePlayer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The list's own size does not change with its contents, so RecyclerView can skip a
            // full relayout when items change.
            setHasFixedSize(true)
            addItemDecoration(TubeVerticalItemDecoration())
            adapter = libraryAdapter
        }

        libraryAdapter.apply {
            setOnItemClickListener(adapterListener)
            setOnItemChildClickListener(adapterListener)
        }

        binding.toolBar.apply {
            // Returning false reports every menu item as unhandled here.
            setOnMenuItemClickListener {
                false
            }
            // Toggles the library between folders (0) and videos (1)
            setOnClickListener {
                // A missing or non-numeric value counts as 1, so the first tap switches to
                // folders; 0 becomes "1" and any other number becomes "0".
                val libraryType = CacheDiskUtils.getInstance().getString("library_type", "1").toIntOrNull() ?: 1
                CacheDiskUtils.getInstance().put("library_type", if (libraryType == 0) "1" else "0")
                getLibraryData()
            }
        }

        with(viewModel) {
            // States other than ContentState and EmptyState leave the list as it is.
            _uiState.observe(viewLifecycleOwner) { uiState ->
                when (uiState) {
                    is ContentState -> {
                        // The empty view set by showEmptyData must be removed, or it stays
                        // attached after real data arrives.
                        libraryAdapter.removeEmptyView()
                        libraryAdapter.setNewInstance(uiState.data.toMutableList())
                    }

                    EmptyState -> showEmptyData()
                    else -> {}
                }
            }
        }

        // The grant button lets the user start the request themselves, and the list stays empty
        // until access is given.
        if (AppPermissionUtils.needShowClickToGrantPermissionButton(AppPermissionUtils.readVideosPermission)) {
            binding.permissionContainer.isVisible = true

            ViewAskPermissionBinding.inflate(layoutInflater).apply {
                tvTitle.setText(R.string.message_permission)
                btnGrant.setOnClickListener {
                    requestPermissionOrGetFolders()
                }

                binding.permissionContainer.addView(root)
            }

            showEmptyData()
        } else {
            binding.permissionContainer.isVisible = false
            requestPermissionOrGetFolders()
        }
    }

    private fun requestPermissionOrGetFolders() {
        when {
            // Already granted: load straight away with no dialog.
            PermissionUtils.isGranted(AppPermissionUtils.readVideosPermission) -> {
                getLibraryData()
            }

            // The user has declined before, so the reason is explained first; cancelling leaves
            // the empty view.
            shouldShowRequestPermissionRationale(AppPermissionUtils.readVideosPermission) -> {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.permission)
                    .setMessage(R.string.message_permission)
                    .setNegativeButton(android.R.string.cancel) { di, _ ->
                        showEmptyData()
                        di.dismiss()
                    }
                    .setPositiveButton(android.R.string.ok) { di, _ ->
                        requestPermissionLauncher.launch(AppPermissionUtils.readVideosPermission)
                        di.dismiss()
                    }
                    .show()
            }

            else -> {
                // No rationale needed, so the system prompt is shown directly.
                requestPermissionLauncher.launch(AppPermissionUtils.readVideosPermission)
            }
        }
    }

    /**
     * The result is true when access is granted; only then is the grant button hidden and the data
     * loaded.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                binding.permissionContainer.isVisible = false
                getLibraryData()
            } else {
                showEmptyData()
            }
        }

    private fun showEmptyData() {
        // Only a stored 0 picks the folders message; any other or unreadable value picks the
        // videos message.
        val textTitle = if ((CacheDiskUtils.getInstance().getString("library_type", "1").toIntOrNull() ?: 1) == 0) {
            R.string.empty_error_message_folders
        } else {
            R.string.empty_error_message
        }
        TubeErrorBinding.inflate(layoutInflater).apply {
            tvTitle.setText(R.string.empty_error_title)
            tvMessage.setText(textTitle)
            imgError.setImageResource(R.drawable.ic_error_empty)
            libraryAdapter.setEmptyView(root)
            // Clearing the data makes the adapter show the empty view just set.
            libraryAdapter.setNewInstance(null)
        }
    }

    // "library_type": 0 shows folders, 1 shows videos
    private fun getLibraryData() {
        // The setting is read twice; a value that is neither 0 nor 1 loads nothing and leaves the
        // title unchanged.
        if ((CacheDiskUtils.getInstance().getString("library_type", "1").toIntOrNull() ?: 1) == 0) {
            binding.toolBar.setTitle(R.string.all_folders)
            viewModel.getFolders()
        } else if ((CacheDiskUtils.getInstance().getString("library_type", "1").toIntOrNull() ?: 1) == 1) {
            binding.toolBar.setTitle(R.string.all_videos)
            viewModel.getVideos()
        }
    }

    private val adapterListener = AdapterListener()

    inner class AdapterListener : OnItemClickListener, OnItemChildClickListener {
        override fun onItemClick(
            adapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Only Folder and Video rows react to a tap; any other item type is ignored.
            when (val item = libraryAdapter.getItem(position)) {
                is Folder -> {
                    // Opens the folder's detail screen, passing the tapped Folder as the
                    // navigation argument.
                    go(LibraryFragmentDirections.actionLibraryToFolderDetail(item))
                }

                is Video -> {
                    // The infix to binds more loosely than the call chain, so the filtering
                    // applies only to the adapter data; the pair holds the tapped video and a
                    // queue built from every Video row in the list.
                    val (selectedPlayerItem, playerList) = item.toPlayerItem() to libraryAdapter.data
                            .filterIsInstance<Video>()
                            .filter<ListItem> { if (it is DownloadAndVideo) it.download.status == 3 else true }
                            .map {
                                when (it) {
                                    is Video -> it.toPlayerItem()
                                    is DownloadAndVideo -> it.toPlayerItem()
                                    else -> PlayerItem.EMPTY
                                }
                            }

                    // The tapped item and the full queue go to the player together, then the
                    // shared view model is told to show it.
                    tubePlayer.play(selectedPlayerItem, playerList)
                    playerSharedViewModel.showPlayer()
                }
            }
        }

        override fun onItemChildClick(
            adapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            // Child clicks on anything other than a Video's options button are ignored.
            val item = libraryAdapter.getItem(position)

            // Handle click on more options btn
            if (item is Video && view.id == R.id.btn_download_options) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.delete)
                    .setMessage(getString(R.string.message_delete, item.title))
                    .setNegativeButton(android.R.string.cancel) { di, _ ->
                        di.dismiss()
                    }
                    .setPositiveButton(android.R.string.ok) { di, _ ->
                        // The download rows go only once the file is deleted, so a declined or
                        // failed delete keeps both.
                        val deleteRows = viewModel.deleteDownload(item.url)

                        // If the fragment is no longer attached, nothing is deleted and the dialog
                        // is not dismissed here.
                        context?.apply {
                            // The stored url is used directly as the MediaStore content Uri to
                            // delete.
                            val url = Uri.parse(item.url)
                            val isScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

                            // From Android 11 a user-confirmed delete request is always used, so
                            // the row cleanup is parked for deleteVideoLauncher.
                            if (isScopedStorage) {
                                pendingRowsDelete = deleteRows
                                val editPendingIntent = MediaStore.createDeleteRequest(
                                    requireContext().contentResolver, listOf(url)
                                )

                                deleteVideoLauncher.launch(
                                    IntentSenderRequest.Builder(editPendingIntent).build()
                                )
                            } else {
                                try {
                                    // On older versions the file is deleted directly and the
                                    // download rows go right after.
                                    contentResolver.delete(url, null, null)
                                    deleteRows()
                                } catch (e: Exception) {
                                    // On Android 10 a RecoverableSecurityException carries a
                                    // system prompt for the user; any other failure is dropped and
                                    // both file and rows stay.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        val intentSender = (e as? RecoverableSecurityException)
                                            ?.userAction?.actionIntent?.intentSender

                                        intentSender?.let { sender ->
                                            deleteVideoLauncher.launch(
                                                IntentSenderRequest.Builder(sender).build()
                                            )
                                        }
                                    }
                                }
                            }

                            di.dismiss()
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * Registered as a property initializer because an activity result launcher has to be
     * registered before the fragment is created. The system request performs the deletion itself;
     * once the user accepts it, the video's download rows go and the list is read again.
     */
    private val deleteVideoLauncher: ActivityResultLauncher<IntentSenderRequest> = this.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) {
        // Only an accepted request runs the parked cleanup and reloads; a cancel keeps the rows
        // and the list as they are.
        if (it.resultCode == Activity.RESULT_OK) {
            pendingRowsDelete?.invoke()
            getLibraryData()
        }
        // Cleared on every result, so a later request cannot run a stale cleanup.
        pendingRowsDelete = null
    }
    /**
     * Set only by the Android 11+ delete path and read once by deleteVideoLauncher's callback.
     */
    private var pendingRowsDelete: (() -> Unit)? = null
}
