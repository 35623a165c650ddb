/*
 * Shows an exit bottom sheet that displays a native ad and then lets the user leave the activity.
 * When the fragment starts, it uses a valid, not yet rendered ad, taking the search provider's ad
 * before the exit provider's. If neither has one, it watches the exit provider's state and forces
 * a load: a spinner shows while loading, the ad is rendered on success, and a countdown that ends
 * the activity starts on failure. The ad view is inflated separately and placed into the
 * fragment's container only when an ad is shown.
 */
package com.ixremex.app.videodownloader.ad.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

import com.blankj.utilcode.util.ScreenUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixremex.app.videodownloader.ad.AdForceLoad
import com.ixremex.app.videodownloader.ad.AdLoadFailed
import com.ixremex.app.videodownloader.ad.AdLoadSuccess
import com.ixremex.app.videodownloader.ad.AdLoading
import com.ixremex.app.videodownloader.ad.unit.NativeAdProvider
import com.ixremex.app.videodownloader.databinding.FragmentExitAdBinding
import com.ixremex.app.videodownloader.databinding.ViewExitAdBinding
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class ExitAdFragment : Hilt_ExitAdFragment() {

    @Inject @ExitAdProvider lateinit var exitAd: NativeAdProvider
    @Inject @SearchAdProvider lateinit var searchAd: NativeAdProvider

    private var _binding : FragmentExitAdBinding? = null
    private var _exitAdBinding : ViewExitAdBinding? = null

    private val binding: FragmentExitAdBinding get() = _binding!!

    /**
     * Countdown value shared by every run of updateAutoExitMessage; it is never reset.
     */
    private var autoExitStep = 3
    private val autoExitHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Lazy, so the same instance is posted and later removed in onDestroyView.
     */
    private val actionAutoExit: Runnable by lazy {
        Runnable {
            updateAutoExitMessage()
        }
    }

    // Shows the countdown, re-posting itself every second until the activity is finished.
    private fun updateAutoExitMessage() {
        binding.loading.isVisible = false
        binding.tvAutoExit.isVisible = true
        binding.tvAutoExit.text = resources.getString(R.string.msg_auto_exit, autoExitStep)
        // Starting from 3, the calls show 3, 2, 1, 0 and -1 and post four times; the fifth call
        // leaves the counter at -2 and finishes the activity.
        if (--autoExitStep < -1) {
            activity?.finishAfterTransition()
        } else {
            autoExitHandler.postDelayed(actionAutoExit, 1000)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflater
            .inflate(R.layout.fragment_exit_ad, container, false)
            .also {
                _binding = FragmentExitAdBinding.bind(it)
                // Inflated without attaching; showAd adds it to exitNativeAdLayout.
                _exitAdBinding = ViewExitAdBinding.bind(
                    inflater
                        .inflate(R.layout.view_exit_ad, container, false)
                )
            }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Must run before the bindings are nulled, or a pending countdown tick would reach
        // binding!! on a destroyed view.
        autoExitHandler.removeCallbacks(actionAutoExit)
        binding.exitNativeAdLayout.removeAllViews()
        _binding = null
        _exitAdBinding = null
    }

    override fun onStart() {
        super.onStart()
        // The sheet container is the parent of the fragment's view; expanding it keeps the ad from
        // opening half collapsed.
        val parent: View? = (view?.parent as? View)
        parent?.let { sheet ->
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnExit.setOnClickListener {
            activity?.finishAfterTransition()
        }
        // Same tests as the branches in showAd, so showAd finds an ad here.
        if ((searchAd.isValid() && !searchAd.rendered) || (exitAd.isValid() && !exitAd.rendered)) {
            showAd()
        } else {
            exitAd.state.observe(viewLifecycleOwner) {
                when (it) {
                    AdLoading -> {
                        binding.loading.isVisible = true
                        binding.exitNativeAdLayout.isVisible = false
                    }
                    AdLoadSuccess -> {
                        showAd()
                    }
                    AdLoadFailed -> {
                        updateAutoExitMessage()
                    }
                }
            }
            // Called after observing, so the loading and result states reach the observer above.
            exitAd.changeState(AdForceLoad)
        }
    }

    fun showAd() {
        // Leaves the screen unchanged when neither provider has a valid, unrendered ad.
        val nativeAd = when {
            searchAd.isValid() && !searchAd.rendered -> {
                searchAd.nativeAdForShowing
            }
            exitAd.isValid() && !exitAd.rendered -> {
                exitAd.nativeAdForShowing
            }
            else -> {
                null
            }
        } ?: return

        binding.loading.isVisible = false
        binding.exitNativeAdLayout.isVisible = true

        // A missing optional asset is made INVISIBLE, so it keeps its layout space, and is
        // registered with the native ad view only when present.
        _exitAdBinding!!.also {
            it.root.headlineView = it.adHeadline.apply {
                text = nativeAd.headline
            }
            it.adBody.apply {
                if (nativeAd.body == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    text = nativeAd.body
                    it.root.bodyView = this
                }
            }
            it.adCallToAction.apply {
                if (nativeAd.callToAction == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    text = nativeAd.callToAction
                    it.root.callToActionView = this
                }
            }
            it.adMedia.apply {
                if (nativeAd.mediaContent == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    updateLayoutParams<ViewGroup.LayoutParams> {
                        // Scales the media to full screen width; for example, a width of 1080 and
                        // an aspect ratio of 1.5 give a height of 720.
                        height =
                            (ScreenUtils.getScreenWidth().toFloat() / nativeAd.mediaContent!!.aspectRatio).toInt()
                    }
                    setMediaContent(nativeAd.mediaContent)
                    it.root.mediaView = this
                }
            }
            it.adAppIcon.apply {
                if (nativeAd.icon?.drawable == null) {
                    visibility = View.INVISIBLE
                } else {
                    visibility = View.VISIBLE
                    setImageDrawable(nativeAd.icon?.drawable)
                    it.root.iconView = this
                }
            }
            // Called after every asset view is assigned, so the ad is bound to the views set
            // above.
            it.root.setNativeAd(nativeAd)
            binding.exitNativeAdLayout.apply {
                // Detaches any earlier copy, so a repeated showAd can re-add the same root without
                // it already having a parent.
                removeAllViews()
                addView(it.root)
            }
        }
    }
}
