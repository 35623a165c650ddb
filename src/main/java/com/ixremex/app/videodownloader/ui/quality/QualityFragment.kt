/*
 * Shows a bottom sheet that lists the available qualities of one video and then either plays the
 * chosen quality through the shared TubePlayer or downloads it. onViewCreated sets up the server
 * tabs, the list and a banner ad, and starts observing two view model streams: the UI state and
 * the link details that carry sizes. It then asks the view model for links. The state observer
 * fills the adapter and picks a default row, and the selected server index decides which link set
 * is shown and which download path runs. startPlayOrDownload runs from the OK button or after
 * write permission is granted, and ends with a rating prompt or an interstitial ad.
 */
package com.ixremex.app.videodownloader.ui.quality

import android.Manifest
import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.ixremex.app.videodownloader.adapter.QualityAdapter
import com.ixremex.app.videodownloader.databinding.FragmentQualityBinding
import com.ixremex.app.videodownloader.ext.downloadManager
import com.ixremex.app.videodownloader.ext.load
import com.ixremex.app.videodownloader.ext.mainActivity
import com.ixremex.app.videodownloader.ext.removeSpecialChars
import com.ixremex.app.videodownloader.model.LinkDetail
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.util.CacheUtils
import com.ixremex.app.videodownloader.util.SdkUtils
import com.ixremex.app.videodownloader.util.go
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class QualityFragment : Hilt_QualityFragment(R.layout.fragment_quality) {

    private val binding: FragmentQualityBinding by viewBinding(FragmentQualityBinding::bind)

    private val args: QualityFragmentArgs by navArgs()

    private val viewModel: QualityViewModel by viewModels()

    /**
     * Built once in onCreate and registered again each time a view is created, so the same lambda
     * serves every view lifecycle.
     */
    private lateinit var observeState: Observer<QualityState>

    private lateinit var observeLinkDetail: Observer<List<LinkDetail>>

    @Inject
    lateinit var qualityAdapter: QualityAdapter

    @Inject
    lateinit var tubePlayer: TubePlayer

    private lateinit var adView: AdView

    /**
     * Registered as a field because activity result launchers must be registered before the
     * fragment starts. A grant reruns startPlayOrDownload so the pending play or download
     * continues. A denial shows the rationale dialog, which can launch the request again.
     */
    private val requestWriteStoragePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            startPlayOrDownload()
        } else {
            showRationalDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeState = Observer {
            // Loading clears the selection to -1, so a press on OK during a reload cannot act on a
            // row from the previous server's list.
            if (it == LoadingState) {
                qualityAdapter.selectedIndex = -1
                qualityAdapter.notifyDataSetChanged()
                binding.loadingProgress.visibility = View.VISIBLE
                binding.btnOk.visibility = View.GONE
                binding.recyclerView.visibility = View.GONE
            } else if (it is ContentState) {
                // Content for a different video id is ignored, so a late result for another video
                // never replaces this sheet's list.
                if (it.videoAndLink.video.id == args.video.id) {
                    showVideoInfo(it.videoAndLink.video)
                    qualityAdapter.selectedIndex = 0
                    qualityAdapter.notifyDataSetChanged()
                    binding.btnOk.visibility = View.VISIBLE

                    val link = it.videoAndLink.getLink()

                    // Play always uses the NA link details, whatever server is cached. Download
                    // uses them only for server 0.
                    if (CacheUtils.getSelectedServerIndex() == 0 || args.action == "play") {
                        val linkDetail = link.getNALinkDetail()

                        if (args.action == "play") {
                            // indexOfFirst gives -1 when the requested quality is missing, which
                            // leaves no row selected. For example, playQuality "720p" against
                            // [360p, 720p] selects index 1.
                            val index = linkDetail.indexOfFirst { item ->
                                item.quality == args.playQuality
                            }
                            qualityAdapter.selectedIndex = index
                            qualityAdapter.notifyDataSetChanged()
                        } else {
                            val index = linkDetail.indexOfFirst { item ->
                                item.quality == "1080p"
                            }
                            // Downloads prefer 1080p; if it is absent, the default index 0 set
                            // above stays.
                            if (index > -1) {
                                qualityAdapter.selectedIndex = index
                                qualityAdapter.notifyDataSetChanged()
                            }
                        }

                        // The selection is set before the list is replaced, and setNewInstance
                        // then redraws the rows with that index.
                        qualityAdapter.setNewInstance(linkDetail.toMutableList())
                    } else {
                        // Other servers show the WA link details and keep the default selection of
                        // 0.
                        val linksDetail = link.getWALinkDetail()
                        qualityAdapter.setNewInstance(linksDetail.toMutableList())
                    }

                    binding.loadingProgress.visibility = View.GONE
                    binding.tvError.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                }
            } else if (it is ErrorState) {
                binding.recyclerView.visibility = View.GONE
                binding.loadingProgress.visibility = View.GONE
                // The content container is forced visible so the error text shows even if the
                // container was hidden.
                binding.contentContainer.visibility = View.VISIBLE
                binding.tvError.visibility = View.VISIBLE
                binding.tvError.text = it.message
            }
        }

        observeLinkDetail = Observer {
            // Size-enriched details are merged into the current rows by matching link. Unmatched
            // rows stay as they are, and the row order and count never change, so selectedIndex
            // stays valid. For example, rows [A, B] and incoming [B'] give [A, B'].
            val list = qualityAdapter.data.map { item ->
                it.find { linkDetail ->
                    linkDetail?.link == item.link
                } ?: item
            }
            qualityAdapter.setNewInstance(list.toMutableList())
        }
    }

    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        adView.resume()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        // Full screen BottomSheet
        val view = this.view?.parent as? View ?: return
        val params = view.layoutParams
        // The container gets the full screen width and the expanded state, so the sheet does not
        // open half collapsed or narrower than the screen.
        params.width = ScreenUtils.getScreenWidth()
        view.layoutParams = params

        val behavior = BottomSheetBehavior.from(view)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showVideoInfo(args.video)

        if (args.action == "play") {
            binding.btnOk.setText(R.string.play)
            binding.btnOk.setIconResource(R.drawable.ic_btn_quality_play)
            binding.tabsLayout.visibility = View.GONE
            // This selection runs before the tab listener is attached below, so it stores no
            // server index and starts no reload.
            binding.tabServers.getTabAt(0)?.select()
        } else if (args.action == "download") {
            binding.btnOk.setText(R.string.download)
            binding.btnOk.setIconResource(R.drawable.ic_btn_quality_download)
        }

        for (i in 0 until binding.tabServers.tabCount) {
            val tab = binding.tabServers.getTabAt(i)
            if (tab != null) {
                // Tab labels use the server format string with a 1-based number, so tab 0 reads as
                // server 1.
                val text = String.format(getString(R.string.server), i + 1)
                tab.text = text
            }
        }

        // The cached server is also selected before the listener exists. The first load comes only
        // from the explicit getLink call further down.
        binding.tabServers.getTabAt(CacheUtils.getSelectedServerIndex())?.select()

        binding.tabServers.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab?) {
                if (tab is Tab) {
                    val index = tab.position.toString()
                    // The position is stored as a string with save time -1 (no expiry), and then
                    // the links are reloaded. The reload passes through LoadingState, which resets
                    // the selection.
                    CacheDiskUtils.getInstance().put("download_server", index, -1)
                    viewModel.getLink(args.video)
                }
            }

            override fun onTabUnselected(tab: Tab?) {}

            override fun onTabReselected(tab: Tab?) {}
        })

        // A grid with one span behaves as a single-column list.
        val gridLayoutManager = GridLayoutManager(requireContext(), 1)
        binding.recyclerView.layoutManager = gridLayoutManager
        binding.recyclerView.adapter = qualityAdapter
        binding.recyclerView.addItemDecoration(QualityItemDecoration())

        // Observing with viewLifecycleOwner detaches both observers when the view is destroyed, so
        // the binding is never touched after that.
        viewModel.uiState.observe(viewLifecycleOwner, observeState)
        viewModel.linkDetailsWithSize.observe(viewLifecycleOwner, observeLinkDetail)

        viewModel.getLink(args.video)

        binding.btnOk.setOnClickListener {
            startPlayOrDownload()
        }

        activity?.let {
            adView = AdView(it)
            adView.adUnitId = getString(R.string.ad_unit_quality_banner)

            // The container width is 0 before layout. In that case the window width is used
            // instead: currentWindowMetrics on R and later, and the default display metrics on
            // older versions.
            var adWidthPixels = binding.adContainer.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics = it.windowManager.currentWindowMetrics
                    windowMetrics.bounds.width().toFloat()
                } else {
                    val display = it.windowManager.defaultDisplay
                    val outMetrics = DisplayMetrics()
                    display.getMetrics(outMetrics)
                    outMetrics.widthPixels.toFloat()
                }
            }

            val density = adView.resources.displayMetrics.density
            // Pixels are converted to dp for the adaptive size. For example, 1080 px at density
            // 2.75 gives 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(it, adWidth)
            adView.setAdSize(adSize)

            val adContainer = binding.adContainer
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    private fun showRateOrShowAd() {
        // The counters are stored as strings, and unreadable values fall back to the defaults 0, 1
        // and 0.
        val totalSuccess = CacheDiskUtils.getInstance().getString("totalSuccess", "0").toIntOrNull() ?: 0
        val minTotalSuccessToShowRateToUser = CacheDiskUtils.getInstance().getString("minTotalSuccess", "1").toIntOrNull() ?: 1
        val isShowRateToUser = CacheDiskUtils.getInstance().getString("isShowRateToUser", "0").toIntOrNull() ?: 0
        // The rate screen opens only when successes are strictly greater than the minimum and it
        // was not marked shown. For example, 2 > 1 opens it, while 1 > 1 does not. That path
        // navigates instead of dismissing.
        if (totalSuccess > minTotalSuccessToShowRateToUser && isShowRateToUser != 1) {
            go(ActionOnlyNavDirections(R.id.action_qualityFragment_to_rateFragment))
        } else {
            mainActivity()?.tryShowInterstitialAd()
            dismiss()
        }
    }

    private fun showRationalDialog() {
        // OK requests the permission again, while Cancel only closes the dialog, so the play or
        // download is dropped.
        val alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission)
            .setMessage(R.string.message_permission)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                requestWriteStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                dialog.dismiss()
            }
            .create()
        alertDialog.show()
    }

    private fun showVideoInfo(video: Video) {
        binding.tvTitle.text = video.title
        binding.tvInfo.text = video.artist
        binding.imgThumb.load(video.thumb, R.drawable.ic_default_video_thumb)
    }

    private fun startPlayOrDownload() {
        // The item is null when nothing is selected or when the index is past the end of the
        // current list.
        val item = if (qualityAdapter.selectedIndex == -1 || qualityAdapter.selectedIndex >= qualityAdapter.itemCount) null else qualityAdapter.getItem(qualityAdapter.selectedIndex)
        // A link exists only while the view model state is ContentState, so loading or error
        // states lead to the error toast.
        val link = if (viewModel.uiState.value is ContentState) (viewModel.uiState.value as ContentState).videoAndLink.getLink() else null
        if (item != null && link != null) {
            if (args.action == "play") {
                var currentPlayerItem = PlayerItem.EMPTY
                // The queue entry whose id equals the current media is rebuilt with the chosen
                // quality, and the other entries are kept. If no entry matches, currentPlayerItem
                // stays PlayerItem.EMPTY.
                val queue = tubePlayer.queue.map { playerItem ->
                    if (playerItem.id == tubePlayer.media.id) {
                        currentPlayerItem = PlayerItem(playerItem.videoAndLink, item.quality, playerItem.type)
                        currentPlayerItem
                    } else playerItem
                }

                tubePlayer.startPlay(currentPlayerItem, queue, true)
                dismiss()
            } else if (args.action == "download") {
                val video = (viewModel.uiState.value as? ContentState)?.videoAndLink?.video
                if (video != null) {
                    val title = video.title.removeSpecialChars()

                    // Server 0 hands the download to the view model without a download id.
                    if (CacheUtils.getSelectedServerIndex() == 0) {
                        // Write permission is checked only below Android Q. The early return
                        // leaves the launcher callback to retry the whole flow once permission is
                        // granted.
                        if (!SdkUtils.isApiGreaterOrEqualAndroidQ() && !PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showRationalDialog()
                            } else {
                                requestWriteStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            }
                            return
                        }

                        viewModel.saveVideoAndDownload(video = video, quality = item.quality)
                        showRateOrShowAd()
                    } else if (CacheUtils.getSelectedServerIndex() == 1) {
                        try {
                            val downloadManager = context?.downloadManager()
                            if (downloadManager != null) {
                                val downloadUri = Uri.parse(link.getWithAudioLinkFromQuality(item.quality))
                                val request = DownloadManager.Request(downloadUri)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "VideoDownloader/${title.removeSpecialChars()}.mp4")
                                    .setTitle("${video.title} | ${item.quality}")
                                    .setDescription(getString(R.string.exo_download_downloading))

                                // The request is built before this check, but nothing is enqueued
                                // until permission is available.
                                if (!SdkUtils.isApiGreaterOrEqualAndroidQ() && !PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        showRationalDialog()
                                    } else {
                                        requestWriteStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    }
                                    return
                                }

                                // The enqueue id is saved with the video so the record can refer
                                // to the system download later.
                                val id = downloadManager.enqueue(request)
                                viewModel.saveVideoAndDownload(video = video, quality = item.quality, downloadId = id)
                                showRateOrShowAd()
                            } else {
                                ToastUtils.showShort(R.string.something_wrong)
                            }
                        } catch (e: Exception) {
                            ToastUtils.showShort(R.string.something_wrong)
                            dismiss()
                        }
                    }
                } else {
                    ToastUtils.showShort(R.string.something_wrong)
                }
            }
        } else {
            ToastUtils.showShort(R.string.something_wrong)
            dismiss()
        }
    }

}
