/*
 * Loads a single native ad through AdLoader and exposes it, along with AdState changes, to the
 * code that renders it. load() skips when offline, while a request is running, or while a loaded
 * ad has not yet been handed out. The forNativeAd callback stores the ad, and the listener posts
 * success, failure or click states. Reading nativeAdForShowing marks the ad rendered, which is
 * what allows the next load() to replace it.
 */
package com.ixremex.app.videodownloader.ad.unit

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.ixremex.app.videodownloader.ad.AdClicked
import com.ixremex.app.videodownloader.ad.AdLoadFailed
import com.ixremex.app.videodownloader.ad.AdLoadSuccess
import com.ixremex.app.videodownloader.ad.AdLoading
import com.ixremex.app.videodownloader.ad.AdMustRetry
import com.ixremex.app.videodownloader.ad.AdState
import com.ixremex.app.videodownloader.ad.AdWaitingNetwork
import com.ixremex.app.videodownloader.ext.logD

class NativeAdProvider(
    val activity: Activity,
    private val adUnitId: String,
    val tag: String
) {

    val _state = MutableLiveData<AdState>()
    val state: LiveData<AdState> get() = _state
    var nativeAd: NativeAd? = null

    val actionLoadAd by lazy { ActionLoadRunnable(0, this) }

    var retry = 0
    /**
     * True once the current ad has been handed out for showing. Each successful load resets it to
     * false.
     */
    var rendered = false

    var isEnqueuedLoadAction = false

    /**
     * Counts reads of nativeAdForShowing since the last successful load, and is used only in the
     * log message.
     */
    var renderCounter = 0

    fun changeState(state: AdState) {
        _state.postValue(state)
    }

    /**
     * Each non-null read counts as a render. After a load, the first read logs 1 and the second
     * logs 2, and both set rendered so that load() may fetch a replacement.
     */
    val nativeAdForShowing: NativeAd? get() {
        val ad = nativeAd
        if (ad == null) {
            logD("AdManager", "render $tag failed")
            return null
        }
        rendered = true
        logD("AdManager", "render $tag ${++renderCounter} times")
        return nativeAd
    }

    fun isValid() = nativeAd != null

    fun load() {
        if (!NetworkUtils.isConnected()) {
            when (tag) {
                "SEARCH_AD" -> changeState(AdWaitingNetwork)
                "EXIT_AD" -> changeState(AdLoadFailed)
            }
            return
        }

        if (this._state.value is AdLoading) return
        // An ad that is held but not yet shown blocks reloading. Once it has been rendered, a new
        // request may replace it.
        if (isValid() && !rendered) return

        val adLoader = AdLoader.Builder(activity, adUnitId)
            .forNativeAd { nativeAd ->
                // Discard the ad if the activity is going away.
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    nativeAd.destroy()
                    return@forNativeAd
                }

                // Reached only while the activity is alive, and it replaces any ad stored from an
                // earlier load.
                this.nativeAd = nativeAd
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtils.eTag("AdManager", "$tag load failed", adError)
                    nativeAd = null

                    // SEARCH_AD gets up to three AdMustRetry posts before AdLoadFailed. EXIT_AD
                    // fails on the first error, and any other tag posts nothing.
                    when (tag) {
                        "SEARCH_AD" -> {
                            if (retry < 3) {
                                retry++
                                changeState(AdMustRetry)
                            } else {
                                changeState(AdLoadFailed)
                            }
                        }
                        "EXIT_AD" -> {
                            changeState(AdLoadFailed)
                        }
                    }
                }

                override fun onAdLoaded() {
                    // Resetting rendered makes the new ad block further loads until it is read for
                    // showing.
                    rendered = false
                    retry = 0
                    renderCounter = 0
                    changeState(AdLoadSuccess)
                    logD("AdManager", "$tag is load success")
                }

                override fun onAdClicked() {
                    changeState(AdClicked)
                    logD("AdManager", "$tag is clicked")
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                    .build()
            )
            .build()

        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)

        changeState(AdLoading)
    }
}
