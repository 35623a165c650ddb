/*
 * Hosts the player as a bottom-sheet panel: the container's TubeLockableSheetBehavior drives the
 * root view's progress between collapsed and expanded layouts, while the injected TubePlayer
 * supplies LiveData for queue, current media, quality and playing state. Each new media item
 * inflates a fresh StyledPlayerView, attaches it to the player and rewires its quality,
 * full-screen, collapse, audio and popup controls. onCreateView must run first, because it obtains
 * bottomSheetBehavior, which almost every other method uses. onViewCreated records whether the
 * navigation bar was visible, and the full-screen toggles read that value later. A back-press
 * callback exists only while the sheet is expanded: it is added on expansion or on leaving
 * picture-in-picture, and removed on collapse.
 */
package com.ixremex.app.videodownloader.ui.playing

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer

import by.kirich1409.viewbindingdelegate.viewBinding

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.ixremex.app.videodownloader.UpdateActivity
import com.ixremex.app.videodownloader.databinding.FragmentPlayingBinding
import com.ixremex.app.videodownloader.ext.isOffline
import com.ixremex.app.videodownloader.ext.isOpen
import com.ixremex.app.videodownloader.ext.load
import com.ixremex.app.videodownloader.ext.mainActivity
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.app.videodownloader.ActivityNavDirections
import com.ixremex.app.videodownloader.ui.base.BaseFragment
import com.ixremex.app.videodownloader.ui.queue.QueueFragment
import com.ixremex.app.videodownloader.util.AppConfig
import com.ixremex.app.videodownloader.util.goByActivity
import com.ixremex.downloader.app.videodownloader.R

import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt generates Hilt_PlayingFragment, and the annotation argument names BaseFragment as the
 * superclass that generated class extends.
 */
@AndroidEntryPoint(BaseFragment::class)
class PlayingFragment : Hilt_PlayingFragment(R.layout.fragment_playing) {
    /**
     * Bound to the fragment's view, so it is usable only between view creation and view
     * destruction.
     */
    private val binding by viewBinding(FragmentPlayingBinding::bind)

    /**
     * Fragment-scoped, so savedNavBarEnable survives the configuration change caused by forcing
     * landscape or portrait.
     */
    private val playerViewModel: PlayingViewModel by viewModels()

    /**
     * Null means nothing is registered; the collapsed-state handler removes the callback and
     * resets this to null.
     */
    private var backPressedCallback: OnBackPressedCallback? = null

    /**
     * The null check ensures repeated expansions register only one callback; back then goes
     * through hide, which leaves full screen first and collapses the sheet on a second press.
     */
    private fun addBackPressedListener() {
        if (backPressedCallback == null) {
            backPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    hide()
                }
            }
            requireActivity().onBackPressedDispatcher.addCallback(backPressedCallback!!)
        }
    }

    /**
     * Assigned in onCreateView; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheetBehavior: TubeLockableSheetBehavior<ViewGroup>

    @Inject
    lateinit var tubePlayer: TubePlayer
    /**
     * These views come from the current StyledPlayerView and are replaced each time
     * observerCurrentMedia inflates a new one, so they stay null until the first media item
     * arrives.
     */
    private var tvQuality: TextView? = null
    private var playerView: StyledPlayerView? = null
    private var btnFullScreen: ImageButton? = null
    private var btnAudioMode: ImageButton? = null
    private var btnCollapsedPlayer: ImageButton? = null
    private var btnPopupMode: ImageButton? = null
    private var imgControllerCover: ImageView? = null

    /**
     * Reverses the full-screen branch of the full-screen button. The player is pinned to the top,
     * start and end of the expanded state with a 16:9 ratio, so on a 1080 px wide screen its
     * height becomes 1080 × 9 / 16 = 607.5 px.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        btnAudioMode?.isVisible = true
        btnFullScreen?.setImageResource(R.drawable.exo_styled_controls_fullscreen_enter)
        if (playerViewModel.savedNavBarEnable) {
            // The bar is restored only if it was visible when the view was created.
            BarUtils.setNavBarVisibility(requireActivity(), true)
        }
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        bottomSheetBehavior.swipeEnabled = true
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.rootView.getConstraintSet(R.id.expanded))
        // Clearing drops the BOTTOM anchor that full screen adds, so the ratio can set the height
        // again.
        constraintSet.clear(R.id.player_view)
        constraintSet.constrainHeight(R.id.player_view, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainWidth(R.id.player_view, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.setDimensionRatio(R.id.player_view, "16:9")
        constraintSet.connect(
            R.id.player_view,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        constraintSet.connect(
            R.id.player_view,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        constraintSet.connect(
            R.id.player_view,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )

        // Only the expanded state is rewritten; the collapsed layout keeps its own constraints.
        binding.rootView.updateState(R.id.expanded, constraintSet)
    }

    /**
     * Checking full screen first means a back press in full screen only leaves full screen and
     * keeps the sheet open.
     */
    fun hide() {
        if (ScreenUtils.isFullScreen(requireActivity())) {
            exitFullScreen()
        } else {
            if (bottomSheetBehavior.isOpen) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    /**
     * Any emission, including an empty list, turns the next button on.
     */
    private val observerQueue = Observer<ArrayList<PlayerItem>> {
        playerView?.setShowNextButton(true)
    }

    /**
     * The old view is detached and its surface cleared from the player before a replacement is
     * built; the layout's video surface must be a SurfaceView or the cast throws.
     */
    private val observerCurrentMedia = Observer<PlayerItem> {
        this.playerView?.let {
            it.player = null
            tubePlayer.clearVideoSurfaceView(it.videoSurfaceView as SurfaceView)
        }
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.view_style_player, null)
        playerView = view as StyledPlayerView
        val parentView = binding.playerView
        // Emptying the container keeps exactly one player view in it.
        parentView.removeAllViews()
        parentView.addView(playerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        playerView?.player = tubePlayer
        playerView?.let {
            // Opens the quality screen in "play" mode; the download button opens the same
            // destination with "download".
            tvQuality = it.findViewById<TextView>(R.id.tv_quality).apply {
                setOnClickListener {
                    goByActivity(
                        this@PlayingFragment,
                        ActivityNavDirections.actionGlobalToQuality(
                            tubePlayer.media.videoAndLink.video,
                            "play",
                            tubePlayer.quality
                        )
                    )
                }
                text = tubePlayer.quality
            }
            btnFullScreen = it.findViewById(R.id.btn_full_screen)
            btnCollapsedPlayer = it.findViewById(R.id.btn_collapsed)
            imgControllerCover = it.findViewById(R.id.img_controller_cover)
            btnAudioMode = it.findViewById(R.id.btn_audio_mode)
            btnPopupMode = it.findViewById(R.id.btn_popup_mode)
            // Shown only on API 24+ devices that report picture-in-picture support, and the click
            // handler rechecks the same condition.
            btnPopupMode?.isVisible =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && requireActivity().packageManager.hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE
                )
            btnCollapsedPlayer?.setOnClickListener {
                hide()
            }
            btnFullScreen?.setOnClickListener {
                if (ScreenUtils.isFullScreen(requireActivity())) {
                    exitFullScreen()
                } else {
                    btnAudioMode?.isVisible = false
                    btnFullScreen?.setImageResource(R.drawable.exo_styled_controls_fullscreen_exit)
                    if (playerViewModel.savedNavBarEnable) {
                        BarUtils.setNavBarVisibility(requireActivity(), false)
                    }
                    requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    // Short videos keep their current orientation; all others are forced to
                    // landscape.
                    if (!tubePlayer.isShortVideo) {
                        requireActivity().requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    // Swiping is turned off so a drag in full screen cannot collapse the sheet.
                    bottomSheetBehavior.swipeEnabled = false

                    // In full screen the player is pinned to all four parent edges with no ratio,
                    // so it fills the expanded layout.
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(binding.rootView.getConstraintSet(R.id.expanded))
                    constraintSet.clear(R.id.player_view)
                    constraintSet.constrainHeight(R.id.player_view, ConstraintSet.MATCH_CONSTRAINT)
                    constraintSet.constrainWidth(R.id.player_view, ConstraintSet.MATCH_CONSTRAINT)
                    constraintSet.connect(
                        R.id.player_view,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START
                    )
                    constraintSet.connect(
                        R.id.player_view,
                        ConstraintSet.END,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END
                    )
                    constraintSet.connect(
                        R.id.player_view,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP
                    )
                    constraintSet.connect(
                        R.id.player_view,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                    binding.rootView.updateState(R.id.expanded, constraintSet)
                }
            }
            btnAudioMode?.setOnClickListener {
                // Sends the whole task to the background without finishing the activity.
                activity?.moveTaskToBack(true)
            }
            btnPopupMode?.setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && requireActivity().packageManager.hasSystemFeature(
                        PackageManager.FEATURE_PICTURE_IN_PICTURE
                    )
                ) {
                    try {
                        // enterPictureInPictureMode throws IllegalStateException when the activity
                        // cannot enter that mode, and a short error toast is shown instead.
                        activity?.enterPictureInPictureMode()
                    } catch (ignored: IllegalStateException) {
                        ToastUtils.showShort(R.string.common_error_message)
                    }
                }
            }
        }
        // The controller appears at once only when the sheet is open; in the collapsed panel it
        // stays hidden.
        if (bottomSheetBehavior.isOpen) {
            playerView?.showController()
        }
        it.videoAndLink.let { vl ->
            val video = vl.video
            binding.tvTitleExpanded.text = video.title
            binding.tvTitleCollapsed.text = video.title
            binding.tvArtistExpanded.text = video.artist
            binding.tvArtistCollapsed.text = video.artist
            // The thumbnail covers the player until observerIsPlaying reports playback and hides
            // it.
            imgControllerCover?.load(video.thumb, R.drawable.ic_default_video_thumb)
            imgControllerCover?.isVisible = true
            if (tubePlayer.isPositionResume) {
                imgControllerCover?.isVisible = true
            } else {
                // Offline items hide the download button and the quality label; in the resume
                // branch both are left as they are.
                val isOffline = vl.isOffline
                binding.btnDownloadExpanded.isVisible = !isOffline
                tvQuality?.isVisible = !isOffline
            }
        }
    }

    private val observerQuality = Observer<String> {
        tvQuality?.text = it
    }

    /**
     * Only true has an effect, so the cover comes back only when new media is delivered.
     */
    private val observerIsPlaying = Observer<Boolean> {
        if (it) {
            imgControllerCover?.isVisible = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment must be placed in a container whose layout params carry a
        // TubeLockableSheetBehavior: a null container fails on !!, BottomSheetBehavior.from throws
        // IllegalArgumentException when no such behavior exists, and any other behavior type fails
        // the cast.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        bottomSheetBehavior =
            BottomSheetBehavior.from(container!!) as TubeLockableSheetBehavior<ViewGroup>
        bottomSheetBehavior.addBottomSheetCallback(PlayerPanelAsBottomSheet())

        return view
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Leaving picture-in-picture while the activity is only CREATED, meaning stopped, finishes
        // the activity instead of restoring the panel.
        if (activity?.lifecycle?.currentState == Lifecycle.State.CREATED && !isInPictureInPictureMode) {
            activity?.finishAfterTransition()
            return
        }

        // Entering picture-in-picture expands a collapsed sheet and removes the controller.
        // Leaving restores the controller and the text, and re-adds the back callback if the sheet
        // is open.
        if (isInPictureInPictureMode) {
            show()
            togglePlayerControlVisible(false)
        } else {
            togglePlayerControlVisible(true)
            toggleUIVisible(true)
            if (bottomSheetBehavior.isOpen) {
                addBackPressedListener()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View) {
        // Read once: the nav bar's visibility is not updated when screens change later.
        val rootView = requireActivity().window.decorView as ViewGroup
        // Finds the navigation bar by scanning the decor view's children for a visible view whose
        // resource entry name is navigationBarBackground; a failed name lookup leaves that child
        // unmatched.
        var navBarVisible = false
        for (i in 0 until rootView.childCount) {
            val childView = rootView.getChildAt(i)
            val id = childView.id
            if (id != View.NO_ID) {
                var idStr = ""
                try {
                    idStr = Utils.getApp().resources.getResourceEntryName(id)
                } catch (e: Exception) {
                    // ignore
                }
                if ("navigationBarBackground" == idStr) {
                    if (childView.visibility == View.VISIBLE) {
                        navBarVisible = true
                        break
                    }
                }
            }
        }

        if (navBarVisible) {
            var settingRead = false
            // Samsung below Android 10: read the system hide-bar setting
            if (RomUtils.isSamsung() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    val value = Settings.Global.getInt(
                        Utils.getApp().contentResolver,
                        "navigationbar_hide_bar_enabled"
                    )
                    navBarVisible = value == 0
                    settingRead = true
                } catch (ignore: Exception) {
                }
            }

            // otherwise rely on the hide-navigation UI flag
            if (!settingRead) {
                // The bar counts as visible unless SYSTEM_UI_FLAG_HIDE_NAVIGATION (0x2) is set;
                // flags of 0x6 include it and yield hidden.
                navBarVisible = 0 == (rootView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }

        // The full-screen toggles hide and restore the navigation bar only when this is true.
        playerViewModel.savedNavBarEnable = navBarVisible

        // Tied to the view lifecycle, so the observers detach when the view is destroyed and are
        // added again on the next onViewCreated.
        tubePlayer._currentQueue.observe(viewLifecycleOwner, observerQueue)
        tubePlayer._currentMedia.observe(viewLifecycleOwner, observerCurrentMedia)
        tubePlayer._currentQuality.observe(viewLifecycleOwner, observerQuality)
        tubePlayer._isPlaying.observe(viewLifecycleOwner, observerIsPlaying)
        binding.rootView.setOnClickListener {
            show()
        }
        binding.btnDownloadExpanded.setOnClickListener {
            // When this AppConfig check passes, the download button opens UpdateActivity instead
            // of the quality screen.
            if (AppConfig.isRepublishPackageValid()) {
                requireActivity().startActivity(
                    Intent(
                        requireActivity(),
                        UpdateActivity::class.java
                    )
                )
            } else {
                goByActivity(
                    this@PlayingFragment,
                    ActivityNavDirections.actionGlobalToQuality(
                        tubePlayer.media.videoAndLink.video,
                        "download",
                        tubePlayer.quality
                    )
                )
            }
        }
        binding.btnCloseCollapsed.setOnClickListener {
            tubePlayer.stop()
            // In full screen, close only stops playback and leaves full screen; the queue and
            // media stay in place.
            if (ScreenUtils.isFullScreen(requireActivity())) {
                exitFullScreen()
            } else {
                tubePlayer.stop()
                tubePlayer.clearMediaItems()
                // postValue delivers the empty queue later on the main thread, not during this
                // call.
                tubePlayer._currentQueue.postValue(arrayListOf())
                tubePlayer.queue.clear()
                tubePlayer.media = PlayerItem.EMPTY
                // A peek height of 0 leaves the collapsed sheet with no visible strip once hide
                // collapses it.
                bottomSheetBehavior.peekHeight = 0
                hide()
                mainActivity()?.tryShowInterstitialAd()
            }
        }
    }

    /**
     * Acts only from the collapsed state; dragging, settling and other states are ignored.
     */
    fun show() {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Setting useController to false hides and disables the controls; true enables them again and
     * shows them at once.
     */
    private fun togglePlayerControlVisible(isVisible: Boolean) {
        playerView?.useController = isVisible
        if (isVisible) {
            playerView?.showController()
        }
    }

    private fun toggleUIVisible(isVisible: Boolean) {
        binding.tvTitleExpanded.isVisible = isVisible
        binding.tvArtistExpanded.isVisible = isVisible
        binding.tvTitleCollapsed.isVisible = isVisible
        binding.tvArtistCollapsed.isVisible = isVisible
        binding.btnCloseCollapsed.isVisible = isVisible
        binding.fragmentQueue.isVisible = isVisible
        // When the UI is hidden the download button keeps its current visibility; when it is
        // shown, the button appears only for media that is not offline.
        if (isVisible) binding.btnDownloadExpanded.isVisible = !tubePlayer.media.videoAndLink.isOffline
    }

    //bottom sheet
    private inner class PlayerPanelAsBottomSheet : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Progress is the reverse of the sheet offset: offset 1 (expanded) gives 0, offset 0
            // (collapsed) gives 1, and offset 0.25 gives 0.75.
            binding.rootView.progress = 1 - slideOffset
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    // The callback can fire after the fragment has detached, and requireActivity
                    // would throw then.
                    if (activity == null) {
                        return
                    }
                    val activity = requireActivity()

                    // A normal expansion shows the controls. In picture-in-picture, progress is
                    // forced to the expanded layout and the text and queue are hidden.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInPictureInPictureMode) {
                        togglePlayerControlVisible(true)

                        // Hiding the keyboard needs a focused view. If none exists, a tagged
                        // zero-size EditText is reused or added to the decor view and focused, so
                        // hideSoftInput has a target.
                        if (KeyboardUtils.isSoftInputVisible(requireActivity())) {
                            val window = requireActivity().window
                            if (window != null) {
                                var focusedView = window.currentFocus
                                if (focusedView == null) {
                                    val dView = window.decorView
                                    focusedView = dView.findViewWithTag("keyboardTagView")
                                    if (focusedView == null) {
                                        focusedView = EditText(window.context)
                                        focusedView.setTag("keyboardTagView")
                                        (dView as ViewGroup).addView(focusedView, 0, 0)
                                    }
                                    focusedView.requestFocus()
                                }
                                KeyboardUtils.hideSoftInput(focusedView)
                            }
                        }

                        addBackPressedListener()
                        // getFragment requires that the queue container holds a QueueFragment; the
                        // queue is scrolled to the playing item.
                        binding.fragmentQueue.getFragment<QueueFragment>().moveToPlayingPosition()
                    } else {
                        binding.rootView.progress = 0F
                        toggleUIVisible(false)
                    }
                    // The collapsed progress bar stops updating while the panel is expanded and
                    // resumes when it collapses.
                    binding.playerProgressCollapsed.keepUpdatingPosition = false
                    Firebase.analytics.logEvent(
                        FirebaseAnalytics.Event.SCREEN_VIEW,
                        bundleOf(
                            FirebaseAnalytics.Param.SCREEN_NAME to "Player",
                            FirebaseAnalytics.Param.SCREEN_CLASS to "PlayerFragment.kt",
                        )
                    )
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    // After removal, back presses reach the activity's usual handling until the
                    // next expansion registers a new callback.
                    backPressedCallback?.remove()
                    backPressedCallback = null
                    togglePlayerControlVisible(false)
                    binding.playerProgressCollapsed.keepUpdatingPosition = true
                }
                else -> {
                    // Dragging, settling and every other state hide the controller.
                    togglePlayerControlVisible(false)
                }
            }
        }
    }
}
