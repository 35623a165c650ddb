/*
 * Shows a native ad from an injected NativeAdProvider inside this fragment's container, or hides
 * the fragment's view when no ad can be shown. onCreateView inflates the container and both ad
 * layouts, and onViewCreated then observes the provider's _state for as long as the view lives. On
 * AdLoadSuccess it picks the landscape or portrait layout by the media's aspect ratio, fills it
 * and attaches it as the container's only child. onDestroyView detaches the ad, drops every
 * binding and decides whether the provider should load a fresh ad.
 */
package com.ixremex.app.videodownloader.ad.ui

import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.ScreenUtils
import com.google.android.gms.ads.nativead.NativeAd
import com.ixremex.app.videodownloader.ad.AdDisabled
import com.ixremex.app.videodownloader.ad.AdLoadFailed
import com.ixremex.app.videodownloader.ad.AdLoadSuccess
import com.ixremex.app.videodownloader.ad.unit.NativeAdProvider
import com.ixremex.app.videodownloader.databinding.FragmentSearchAdBinding
import com.ixremex.app.videodownloader.databinding.ViewSearchAdBinding
import com.ixremex.app.videodownloader.databinding.ViewSearchAdPortraitBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt injects searchAd when the fragment attaches, so the provider is set before any view
 * callback below uses it.
 */
@AndroidEntryPoint(Fragment::class)
class SearchAdFragment : Hilt_SearchAdFragment() {

    @Inject @SearchAdProvider
    lateinit var searchAd: NativeAdProvider

    private var _binding: FragmentSearchAdBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * the view's life.
     */
    private val binding get() = _binding!!
    /**
     * Both layouts are inflated up front, but only one is ever a child of the container at a time.
     */
    private var _searchAdBinding: ViewSearchAdBinding? = null
    private var _searchAdPortraitBinding : ViewSearchAdPortraitBinding? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflating with attachToParent false keeps the ad layouts detached until the observer
        // adds the chosen one.
        _binding = FragmentSearchAdBinding.inflate(inflater, container, false)
        _searchAdBinding = ViewSearchAdBinding.inflate(inflater, container, false)
        _searchAdPortraitBinding = ViewSearchAdPortraitBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the ad layout first means the cached ad views are no longer children of the
        // container once the bindings are dropped.
        binding.root.removeAllViews()
        // Load is skipped when an ad exists and either renderCounter is below 3 or the provider's
        // activity is destroyed, finishing or changing configuration. For example, an ad with
        // renderCounter 3 in a running activity leads to load().
        val ad = searchAd.nativeAd
        // Keep the current ad while it may still be rendered; otherwise load a new one
        if (ad != null && (searchAd.renderCounter < 3 ||
            searchAd.activity.isDestroyed || searchAd.activity.isFinishing || searchAd.activity.isChangingConfigurations)
        ) {
            // Bindings are cleared on both paths.
            _binding = null
            _searchAdBinding = null
            _searchAdPortraitBinding = null
            return
        }
        searchAd.load()
        _binding = null
        _searchAdBinding = null
        _searchAdPortraitBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchAd.apply {
            // Because the observer is tied to viewLifecycleOwner, it stops once the view is
            // destroyed, before the bindings are nulled.
            _state.observe(viewLifecycleOwner) {
                when (it) {
                    AdLoadSuccess -> {
                        // An ad that fails the provider's isValid() check is hidden rather than
                        // drawn.
                        if (!isValid()) {
                            this@SearchAdFragment.view?.visibility = View.GONE
                            return@observe
                        }
                        this@SearchAdFragment.view?.visibility = View.VISIBLE
                        try {
                            // A null ad fails here, and the catch below hides the view.
                            val nativeAd = nativeAdForShowing!!
                            // Media with a ratio of at least 1, or no media at all, counts as
                            // landscape. For example, 16:9 (about 1.78) is landscape and 9:16
                            // (0.5625) is portrait.
                            val isLandscape = nativeAd.mediaContent?.let { mediaContent ->
                                mediaContent.aspectRatio >= 1f
                            } ?: true
                            if (isLandscape) populateLandscapeAd(
                                nativeAd
                            ) else populatePortraitAd(nativeAd)
                            // The old child is removed first, so a later success can swap between
                            // the two layouts.
                            binding.root.removeAllViews()
                            binding.root.addView(if (isLandscape) _searchAdBinding!!.root else _searchAdPortraitBinding!!.root)
                        } catch (e: Exception) {
                            this@SearchAdFragment.view?.visibility = View.GONE
                        }
                    }
                    AdDisabled, AdLoadFailed -> {
                        this@SearchAdFragment.view?.visibility = View.GONE
                    }
                    else -> {
                        this@SearchAdFragment.view?.visibility = View.GONE
                    }
                }
            }
        }

    }

    /**
     * Each present asset is written to its view and registered on the root native ad view. Missing
     * assets are made INVISIBLE, so the layout keeps its space, and their views are not
     * registered.
     */
    private fun populateLandscapeAd(ad: NativeAd) {

        _searchAdBinding!!.root.apply {
            _searchAdBinding!!.adHeadline.text = ad.headline
            headlineView = _searchAdBinding!!.adHeadline

            if (ad.body == null) {
                _searchAdBinding!!.adBody.visibility = View.INVISIBLE
            } else {
                _searchAdBinding!!.adBody.visibility = View.VISIBLE
                _searchAdBinding!!.adBody.text = ad.body
                bodyView = _searchAdBinding!!.adBody
            }

            if (ad.callToAction == null) {
                _searchAdBinding!!.adCallToAction.visibility = View.INVISIBLE
            } else {
                _searchAdBinding!!.adCallToAction.visibility = View.VISIBLE
                _searchAdBinding!!.adCallToAction.text = ad.callToAction
                callToActionView = _searchAdBinding!!.adCallToAction
            }
            if (ad.mediaContent == null) {
                _searchAdBinding!!.adMedia.visibility = View.INVISIBLE
            } else {
                _searchAdBinding!!.adMedia.visibility = View.VISIBLE
                _searchAdBinding!!.adMedia.updateLayoutParams<ViewGroup.LayoutParams> {
                    // The media fills the screen width, so its height is the width divided by the
                    // ratio. For example, 1080 / 1.7778 gives about 607 px.
                    height = (ScreenUtils.getScreenWidth().toFloat() / ad.mediaContent!!.aspectRatio).toInt()
                }
                _searchAdBinding!!.adMedia.setMediaContent(ad.mediaContent)
                mediaView = _searchAdBinding!!.adMedia
            }

            // An icon can be present and still have no drawable, and both cases hide the icon
            // view.
            val icon = ad.icon?.drawable
            if (icon == null) {
                _searchAdBinding!!.adAppIcon.visibility = View.INVISIBLE
            } else {
                _searchAdBinding!!.adAppIcon.visibility = View.VISIBLE
                _searchAdBinding!!.adAppIcon.setImageDrawable(icon)
                iconView = _searchAdBinding!!.adAppIcon
            }

            // setNativeAd comes last, after every asset view has been registered on the root.
            setNativeAd(ad)
        }


    }

    /**
     * Mirrors populateLandscapeAd for the portrait binding, except for how the media height is
     * computed.
     */
    private fun populatePortraitAd(ad: NativeAd) {
        _searchAdPortraitBinding!!.root.apply {
            _searchAdPortraitBinding!!.adHeadline.text = ad.headline
            headlineView = _searchAdPortraitBinding!!.adHeadline

            if (ad.body == null) {
                _searchAdPortraitBinding!!.adBody.visibility = View.INVISIBLE
            } else {
                _searchAdPortraitBinding!!.adBody.visibility = View.VISIBLE
                _searchAdPortraitBinding!!.adBody.text = ad.body
                bodyView = _searchAdPortraitBinding!!.adBody
            }

            if (ad.callToAction == null) {
                _searchAdPortraitBinding!!.adCallToAction.visibility = View.INVISIBLE
            } else {
                _searchAdPortraitBinding!!.adCallToAction.visibility = View.VISIBLE
                _searchAdPortraitBinding!!.adCallToAction.text = ad.callToAction
                callToActionView =
                    _searchAdPortraitBinding!!.adCallToAction
            }
            if (ad.mediaContent == null) {
                _searchAdPortraitBinding!!.adMedia.visibility = View.INVISIBLE
            } else {
                _searchAdPortraitBinding!!.adMedia.visibility = View.VISIBLE
                _searchAdPortraitBinding!!.adMedia.updateLayoutParams<ViewGroup.LayoutParams> {
                    // The portrait media is half the screen width. For example, 1080 / 2 = 540 px
                    // wide, and 540 / 0.5625 gives 960 px high.
                    // A ratio of 0 means the ratio is unknown, and the layout's own height stays.
                    if (ad.mediaContent!!.aspectRatio > 0f) height =
                        (ScreenUtils.getScreenWidth() / 2f)
                            .div(ad.mediaContent!!.aspectRatio).toInt()
                }
                _searchAdPortraitBinding!!.adMedia.setMediaContent(ad.mediaContent)
                mediaView = _searchAdPortraitBinding!!.adMedia
            }

            val icon = ad.icon?.drawable
            if (icon == null) {
                _searchAdPortraitBinding!!.adAppIcon.visibility = View.INVISIBLE
            } else {
                _searchAdPortraitBinding!!.adAppIcon.visibility = View.VISIBLE
                _searchAdPortraitBinding!!.adAppIcon.setImageDrawable(icon)
                iconView = _searchAdPortraitBinding!!.adAppIcon
            }

            // Registration of the asset views is finished before the ad is bound to the view.
            setNativeAd(ad)
        }


    }

}
