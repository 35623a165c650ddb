/*
 * Displays the download list that DownloadViewModel publishes through uiState, and turns taps on
 * its rows into playback, cancellation, deletion or a new download. Each ContentState refills
 * DownloadAdapter, may ask the view model to append one in-house ad built from the Firebase Remote
 * Config "in_house" array, and rebuilds a container of grant buttons for the notification and
 * video-read permissions. Deleting a file on API 30 and above goes through MediaStore's own
 * confirmation, with pendingDelete carrying the row from the dialog to deleteLauncher's callback.
 * The three result launchers are created as fields because the Activity Result API requires
 * registration while the fragment is being created.
 */
package com.ixremex.app.videodownloader.ui.download

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.JsonParser
import com.ixremex.app.videodownloader.ActivityNavDirections
import com.ixremex.app.videodownloader.RestoreDatabaseViewModel
import com.ixremex.app.videodownloader.TubeApp
import com.ixremex.app.videodownloader.UpdateActivity
import com.ixremex.app.videodownloader.ad.unit.InHouseAd
import com.ixremex.app.videodownloader.adapter.DownloadAdapter
import com.ixremex.app.videodownloader.databinding.FragmentDownloadBinding
import com.ixremex.app.videodownloader.databinding.TubeErrorBinding
import com.ixremex.app.videodownloader.databinding.ViewAskPermissionBinding
import com.ixremex.app.videodownloader.ext.downloadManager
import com.ixremex.app.videodownloader.ext.toPlayerItem
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.DownloadAndVideo
import com.ixremex.app.videodownloader.model.InHouseAdItem
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.player.PlayerSharedViewModel
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import com.ixremex.app.videodownloader.util.AppConfig
import com.ixremex.app.videodownloader.util.AppPermissionUtils
import com.ixremex.app.videodownloader.util.goByActivity
import com.ixremex.downloader.app.videodownloader.R
import com.ixremex.app.videodownloader.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BaseFragment::class)
class DownloadFragment : Hilt_DownloadFragment(R.layout.fragment_download) {

    /**
     * Binds the fragment_download views from the fragment's view, so it is usable only while that
     * view exists.
     */
    val binding: FragmentDownloadBinding by viewBinding(FragmentDownloadBinding::bind)
    /**
     * DownloadViewModel is scoped to this fragment, while the player and restore view models are
     * scoped to the host activity, so other fragments in that activity get the same instances.
     */
    private val viewModel: DownloadViewModel by viewModels()
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()
    private val restoreDatabaseViewModel: RestoreDatabaseViewModel by activityViewModels()

    /**
     * Hilt injects these fields when the fragment attaches, and reading a lateinit field before
     * that throws.
     */
    @Inject
    lateinit var tubePlayer: TubePlayer

    @Inject
    lateinit var downloadAdapter: DownloadAdapter

    @Inject
    lateinit var inHouseAd: InHouseAd

    // Shows the system delete confirmation; once the user accepts it, the download row goes too
    private val deleteLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        // The row is removed only when the user confirms, and pendingDelete is cleared on every
        // result, so a cancelled request keeps the row and forgets the target.
        if (it.resultCode == Activity.RESULT_OK) pendingDelete?.let(viewModel::deleteDownload)
        pendingDelete = null
    }
    /**
     * Set just before the API 30+ delete request is launched and read back in deleteLauncher's
     * callback; null means no MediaStore delete is waiting for an answer.
     */
    private var pendingDelete: Download? = null
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // On grant, hides the whole permission container, which also hides any read-permission
            // row inside it.
            if (it) {
                binding.permissionContainer.isVisible = false
            }
        }
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                // Once reading videos is granted, restoring starts straight away; a denial does
                // nothing further.
                restoreDatabaseViewModel.restoreContent()
            }
        }
    private val adapterListener = AdapterListener()

    /**
     * One instance handles both whole-row taps and taps on a row's buttons, and rows that are not
     * DownloadAndVideo, such as the ad item, are ignored by both.
     */
    inner class AdapterListener : OnItemClickListener, OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Reads the row from downloadAdapter rather than the adapter argument; they are the
            // same object because onViewCreated registers this listener on downloadAdapter.
            val item = downloadAdapter.getItem(position)
            if (item is DownloadAndVideo) {
                when (view.id) {
                    R.id.btn_redownload -> redownload(item.video)

                    R.id.btn_download_options -> {
                        // an active download is cancelled, any other one is offered for deletion
                        if (item.download.status == 1
                            || item.download.status == 2
                        ) {
                            // A non-null download_id means the system DownloadManager owns the
                            // job, and removing that id stops it; otherwise the app's bound
                            // download service is asked to stop, and nothing happens when no
                            // service is bound.
                            val downloadId = item.download.download_id
                            if (downloadId != null) {
                                // download by Android downloadManager
                                context?.downloadManager()?.remove(downloadId)
                            } else {
                                // download by customized DownloadService
                                TubeApp.downloadServiceBinder?.service?.stopDownload(item.download)
                            }
                        } else {
                            // The confirmation names the video's title, and cancel only closes the
                            // dialog.
                            AlertDialog.Builder(requireContext())
                                .setTitle(R.string.delete)
                                .setMessage(
                                    resources.getString(
                                        R.string.message_delete,
                                        item.video.title
                                    )
                                )
                                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                    // A row with a file goes only once its file is deleted
                                    if (item.download.file_uri == null) viewModel.deleteDownload(item.download)
                                    // delete from file
                                    context?.let { context ->
                                        item.download.file_uri?.let {
                                            // From API 30 the system shows its own confirmation
                                            // and removes the file only if the user accepts.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                // This must be set before launching, because
                                                // deleteLauncher's callback reads it to learn which
                                                // row to drop once MediaStore reports RESULT_OK.
                                                pendingDelete = item.download
                                                // createDeleteRequest returns a PendingIntent for
                                                // the system's delete confirmation covering this one
                                                // content Uri.
                                                val pendingIntent = MediaStore.createDeleteRequest(context.contentResolver, listOf(it))
                                                deleteLauncher.launch(IntentSenderRequest.Builder(pendingIntent).build())
                                            } else {
                                                try {
                                                    // Below API 30 the file is deleted directly, and the
                                                    // row is dropped only if this call did not throw.
                                                    context.contentResolver.delete(it, null, null)
                                                    viewModel.deleteDownload(item.download)
                                                } catch (securityException: Exception) {
                                                    // Check if the exception was due to an ungranted write
                                                    // permission
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                        // The cast yields null for any other kind of
                                                        // exception, and then no prompt is shown and the row
                                                        // stays.
                                                        val recoverableSecurityException =
                                                            securityException as? RecoverableSecurityException // RecoverableSecurityException can only be thrown on API 29 and above
                                                        val intentSender = recoverableSecurityException?.userAction?.actionIntent?.intentSender // an intent to open a popup to get user permission
                                                        // The system's permission prompt is launched through
                                                        // deleteLauncher only when the exception carries a
                                                        // user action.
                                                        intentSender?.let {
                                                            deleteLauncher.launch(
                                                                IntentSenderRequest.Builder(
                                                                    intentSender
                                                                ).build()
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                            // Closes the dialog after the file deletion has been
                                            // started or attempted.
                                            dialog.dismiss()
                                        }
                                    }
                                }.show()
                        }
                    }
                }
            }
        }

        // Only status 3 and status 4 react to a row tap, and rows with any other status do
        // nothing.
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val item = adapter.getItem(position)
            if (item is DownloadAndVideo) {
                when (item.download.status) {
                    3 -> {
                        // The tapped item is passed along with a playlist of every status 3
                        // download in the adapter, in list order. For rows [ad, A(3), B(1), C(3)]
                        // the playlist is [A, C] and A is played.
                        tubePlayer.play(
                            item.toPlayerItem(), downloadAdapter.data
                                .filterIsInstance<DownloadAndVideo>()
                                .filter<ListItem> { if (it is DownloadAndVideo) it.download.status == 3 else true }
                                .map {
                                    when (it) {
                                        is DownloadAndVideo -> {
                                            it.toPlayerItem()
                                        }

                                        is Video -> {
                                            it.toPlayerItem()
                                        }

                                        else -> PlayerItem.EMPTY
                                    }
                                }
                        )
                        // Asks the shared player view model to show the player after the queue has
                        // been handed to tubePlayer.
                        playerSharedViewModel.showPlayer()
                    }

                    4 -> redownload(item.video)
                }
            }
        }

        // When AppConfig.isRepublishPackageValid() returns true, the user is sent to
        // UpdateActivity instead of the quality picker, so no download starts from here. Otherwise
        // the quality screen opens for this video with "download" and a null third argument.
        fun redownload(video: Video) {
            if (AppConfig.isRepublishPackageValid()) {
                val intent = Intent(requireActivity(), UpdateActivity::class.java)
                requireActivity().startActivity(intent)
            } else {
                goByActivity(
                    ActivityNavDirections.actionGlobalToQuality(
                        video = video,
                        "download",
                        null
                    )
                )
            }
        }
    }

    /**
     * The adapter and listeners are attached before uiState is observed and getDownloads is
     * called, so the first emitted state already has an adapter to fill.
     */
    override fun onViewCreated(view: View) {

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.addItemDecoration(TubeVerticalItemDecoration())
        binding.recyclerView.adapter = downloadAdapter
        downloadAdapter.setOnItemClickListener(adapterListener)
        downloadAdapter.setOnItemChildClickListener(adapterListener)

        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                // Inflates a fresh error view each time an empty state arrives and sets it as the
                // adapter's empty view, then clears the data with null so that view is what shows.
                EmptyState -> {
                    val item = TubeErrorBinding.inflate(layoutInflater)
                    item.tvTitle.setText(R.string.empty_error_title)
                    item.tvMessage.setText(R.string.empty_error_message)
                    item.imgError.setImageResource(R.drawable.ic_error_empty)
                    downloadAdapter.setEmptyView(item.root)
                    downloadAdapter.setNewInstance(null)
                }

                is ContentState -> {
                    // Copies the rows into a new mutable list for the adapter and drops any empty
                    // view left by an earlier EmptyState.
                    downloadAdapter.setNewInstance(state.data.toMutableList())
                    downloadAdapter.removeEmptyView()
                    // The bottom padding leaves room for the peeking player. The
                    // playing_peek_height integer is read as dp and converted to pixels, so a
                    // value of 56 on a density-3 screen gives 168 px.
                    val paddingBottom =
                        SizeUtils.dp2px(resources.getInteger(R.integer.playing_peek_height).toFloat())
                    // A list without the ad item gets 16 dp of top padding, and once the ad item
                    // is present the top padding is zero.
                    val noInHouseAd = state.data.none { it is InHouseAdItem }
                    if (noInHouseAd) {
                        binding.recyclerView.setPadding(0, SizeUtils.dp2px(16f), 0, paddingBottom)
                    } else {
                        binding.recyclerView.setPadding(0, 0, 0, paddingBottom)
                    }
                    // The ad lookup runs only while the list has no ad item, so a list that
                    // already carries one never gets a second.
                    if (noInHouseAd) {
                        // an in-house ad is offered only while some advertised app is not installed
                        val hasInHouseAd = try {
                            // True when at least one entry in the remote "in_house" array has an
                            // appPackage that is not installed on the device; any parse error or
                            // missing field makes it false.
                            JsonParser.parseString(Firebase.remoteConfig.getString("in_house")).asJsonArray
                                .map { it.asJsonObject }
                                .count { !AppUtils.isAppInstalled(it.get("appPackage").asString) } > 0
                        } catch (e: Exception) {
                            false
                        }
                        if (hasInHouseAd) {
                            // cachedAdMap holds the chosen ad under the key "DownloadViewModel",
                            // so the same ad is reused across state updates instead of being
                            // picked again each time.
                            val cachedAdMap = inHouseAd.cachedAdMap
                            val adItem: InHouseAdItem? = run {
                                if (cachedAdMap.containsKey("DownloadViewModel")) {
                                    // The cached ad is reused while its app is still not
                                    // installed; once that app is installed, the entry is evicted
                                    // and a new ad is picked below.
                                    if (!AppUtils.isAppInstalled(cachedAdMap["DownloadViewModel"]?.appPackage)) {
                                        return@run cachedAdMap["DownloadViewModel"]
                                    }
                                    cachedAdMap.remove("DownloadViewModel")
                                }
                                val candidates = ArrayList<InHouseAdItem>()
                                // Parsing stops at the first entry whose fields are missing or are
                                // not strings, because get or asString throws there and the catch
                                // below ends the loop.
                                try {
                                    JsonParser.parseString(Firebase.remoteConfig.getString("in_house")).asJsonArray
                                        .map { it.asJsonObject }
                                        .forEach { ad ->
                                            val appPackage = ad.get("appPackage").asString
                                            val icon = ad.get("icon").asString
                                            val title = ad.get("title").asString
                                            val desc = ad.get("desc").asString
                                            // Only apps that are not installed become candidates,
                                            // so three entries with one app installed leave two
                                            // candidates.
                                            if (!AppUtils.isAppInstalled(appPackage)) {
                                                candidates.add(InHouseAdItem(appPackage, icon, title, desc))
                                            }
                                        }
                                } catch (e: Exception) {
                                    // keep the ads parsed before the malformed entry
                                }
                                if (candidates.isNotEmpty()) {
                                    // Picks one candidate at random and caches it; an empty
                                    // candidate list yields null and leaves the cache without an
                                    // entry.
                                    candidates.random().also { cachedAdMap["DownloadViewModel"] = it }
                                } else {
                                    null
                                }
                            }
                            if (adItem != null) {
                                // The view model receives the current rows and the chosen ad;
                                // nothing is passed when every advertised app is installed.
                                viewModel.appendInHouseAd(state.data, adItem)
                            }
                        }
                    }
                    // Permission rows are considered only when the list has at least one row.
                    if (state.data.isNotEmpty()) {
                        val readPermission = AppPermissionUtils.readVideosPermission
                        val needGrantRead = AppPermissionUtils.needShowClickToGrantPermissionButton(readPermission)
                        // The container is rebuilt when a read-permission button is needed and
                        // there is content to restore, or when a notification button is needed.
                        if ((needGrantRead && restoreDatabaseViewModel.hasRestoreContent()) || AppPermissionUtils.needShowClickToGrantPermissionButton(android.Manifest.permission.POST_NOTIFICATIONS)) {
                            // Clears rows added earlier, including the one added at the end of
                            // onViewCreated, so each state shows each button at most once.
                            binding.permissionContainer.removeAllViews()
                            binding.permissionContainer.isVisible = true

                            // Re-evaluates the read-permission condition from above to decide
                            // whether to add its row.
                            if (AppPermissionUtils.needShowClickToGrantPermissionButton(readPermission) && restoreDatabaseViewModel.hasRestoreContent()) {
                                val item = ViewAskPermissionBinding.inflate(layoutInflater)
                                item.tvTitle.setText(R.string.message_permission)
                                item.btnGrant.setOnClickListener {
                                    checkStoragePermissionToRestoreVideos()
                                }
                                binding.permissionContainer.addView(item.root)
                            }


                            if (AppPermissionUtils.needShowClickToGrantPermissionButton(android.Manifest.permission.POST_NOTIFICATIONS)) {
                                val item = ViewAskPermissionBinding.inflate(layoutInflater)
                                item.tvTitle.setText(R.string.message_permission_post_notification)
                                item.btnGrant.setOnClickListener {
                                    requestShowNotificationPermission()
                                }
                                binding.permissionContainer.addView(item.root)
                            }

                        } else {
                            binding.permissionContainer.isVisible = false
                            // When no grant button is needed, the container is hidden and the
                            // restore path runs directly; that path returns at once when there is
                            // nothing to restore.
                            checkStoragePermissionToRestoreVideos()
                        }
                    }
                }

                else -> Unit
            }
        }
        // Asks the view model to load downloads, and the results arrive through the uiState
        // observer above.
        viewModel.getDownloads()

        // Here the notification row is shown on its own; a later ContentState that has rows clears
        // and rebuilds the container.
        if (AppPermissionUtils.needShowClickToGrantPermissionButton(android.Manifest.permission.POST_NOTIFICATIONS)) {
            binding.permissionContainer.isVisible = true
            val item = ViewAskPermissionBinding.inflate(layoutInflater)
            item.tvTitle.setText(R.string.message_permission_post_notification)
            item.btnGrant.setOnClickListener {
                requestShowNotificationPermission()
            }
            binding.permissionContainer.addView(item.root)
        } else {
            binding.permissionContainer.isVisible = false
            // No button is needed, so the request goes straight to
            // requestShowNotificationPermission, whose own checks decide whether a system prompt
            // appears.
            requestShowNotificationPermission()
        }
    }

    /**
     * Launches the system notification prompt only on API 33 and above, only when the permission
     * is not yet granted, and only when no rationale is due; otherwise it returns without asking.
     */
    fun requestShowNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted =
            PermissionUtils.isGranted(android.Manifest.permission.POST_NOTIFICATIONS)
        if (granted) return
        val showRationale =
            shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)
        if (showRationale) return
        requestNotificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Does nothing when there is no content to restore. With the read permission already granted,
     * restoring starts at once; otherwise the permission is requested, and
     * requestPermissionLauncher's callback restores on grant.
     */
    fun checkStoragePermissionToRestoreVideos() {
        if (!restoreDatabaseViewModel.hasRestoreContent()) return
        val readPermission = AppPermissionUtils.readVideosPermission
        if (PermissionUtils.isGranted(readPermission)) {
            restoreDatabaseViewModel.restoreContent()
        } else {
            // explain the request first when the system asks for a rationale
            if (shouldShowRequestPermissionRationale(readPermission)) {
                // OK launches the permission request, while cancel closes the dialog and leaves
                // the restore undone.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.permission)
                    .setMessage(R.string.message_permission)
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        requestPermissionLauncher.launch(readPermission)
                    }.show()
            } else {
                // With no rationale due, the system prompt is shown directly.
                requestPermissionLauncher.launch(readPermission)
            }
        }
    }
}
