/*
 * Loads one full-screen interstitial at a time and reports its lifecycle as AdState values posted
 * to a LiveData. load() checks connectivity, an in-flight load and an already held ad before it
 * requests. The load callback stores the ad and attaches full-screen callbacks that clear it on
 * dismissal or on a show failure. Failures go through retryIfNecessary, whose outcome depends on
 * tag. show() displays a held ad only when popupAdFlag allows it and the player is idle.
 */
package com.ixremex.app.videodownloader.ad.unit

import android.app.Activity
import android.media.session.PlaybackState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ixremex.app.videodownloader.ad.AdClicked
import com.ixremex.app.videodownloader.ad.AdDisplayed
import com.ixremex.app.videodownloader.ad.AdHidden
import com.ixremex.app.videodownloader.ad.AdLoadFailed
import com.ixremex.app.videodownloader.ad.AdLoadSuccess
import com.ixremex.app.videodownloader.ad.AdLoading
import com.ixremex.app.videodownloader.ad.AdMustRetry
import com.ixremex.app.videodownloader.ad.AdState
import com.ixremex.app.videodownloader.ad.AdWaitingNetwork
import com.ixremex.app.videodownloader.ad.PopupAdFlag
import com.ixremex.app.videodownloader.ext.logD
import com.ixremex.app.videodownloader.firebase.AppAnalytics
import com.ixremex.app.videodownloader.player.TubePlayer

class InterstitialAdProvider(
    val activity: Activity,
    private val tubePlayer: TubePlayer,
    private val popupAdFlag: PopupAdFlag,
    private val adUnitId: String,
    private val tag: String
) {

    private val _state = MutableLiveData<AdState>()
    val state: LiveData<AdState> get() = _state
    /**
     * A non-null value means an ad is ready. load() refuses to request while this is set, so it
     * has to be cleared once the ad is used.
     */
    var interstitialAd: InterstitialAd? = null

    /**
     * Created on first access and then reused, so every post hands over this same runnable.
     */
    val actionLoadAd by lazy { ActionLoadRunnable(1, this) }

    var isEnqueuedLoadAction = false
    /**
     * Counts consecutive USER_SESSION_AD failures answered with AdMustRetry. Reset by a successful
     * load and by destroy().
     */
    var retry = 0

    fun changeState(state: AdState) {
        _state.postValue(state)
    }

    /**
     * For USER_SESSION_AD, failures 1 to 3 post AdMustRetry and raise retry to 3, and the fourth
     * failure posts AdLoadFailed. AFTER_SPLASH_AD fails at once, and any other tag posts no state
     * at all.
     */
    private fun retryIfNecessary() {
        when (tag) {
            "AFTER_SPLASH_AD" -> changeState(AdLoadFailed)
            "USER_SESSION_AD" -> {
                this.interstitialAd = null

                if (retry < 3) {
                    retry++
                    changeState(AdMustRetry)
                } else {
                    logD("AdManager", "$tag is max retry, do nothing")
                    changeState(AdLoadFailed)
                }
            }
        }
    }

    /**
     * Resets the held ad and the counters but posts no state, so observers keep the last posted
     * value.
     */
    fun destroy() {
        logD("AdManager", "destroy $tag")
        this.interstitialAd = null
        retry = 0
        isEnqueuedLoadAction = false
    }

    fun load() {
        // Offline handling also depends on tag. Any tag other than these two returns with no state
        // change.
        if (!NetworkUtils.isConnected()) {
            when (tag) {
                "USER_SESSION_AD" -> changeState(AdWaitingNetwork)
                "AFTER_SPLASH_AD" -> changeState(AdLoadFailed)
            }
            return
        }

        // Together with the next check, this means a request only starts when no load is running
        // and no ad is held.
        if (this._state.value is AdLoading) return

        if (interstitialAd != null) return

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(activity, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogUtils.eTag("AdManager", "Load $tag error", adError)
                interstitialAd = null
                retryIfNecessary()
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                // A success ends the failure streak, so a later failure starts counting retries
                // from zero again.
                retry = 0

                this@InterstitialAdProvider.interstitialAd = ad

                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        logD("AdManager", "$tag was clicked.")
                        changeState(AdClicked)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        logD("AdManager", "$tag dismissed fullscreen content.")

                        // Clearing the ad lets the next load() request a fresh one.
                        interstitialAd = null

                        changeState(AdHidden)

                        // popupAdFlag is toggled here and again when the ad is shown, so one ad
                        // that is shown and dismissed toggles it twice.
                        popupAdFlag.toggleFlag()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        interstitialAd = null
                        retryIfNecessary()
                    }

                    override fun onAdImpression() {
                        logD("AdManager", "$tag recorded an impression.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        AppAnalytics.logEvent("interstitial_ad_shown")
                        changeState(AdDisplayed)
                        popupAdFlag.toggleFlag()
                    }
                }

                changeState(AdLoadSuccess)
            }
        })

        // Posted after the request has been started. The load callback's own states are posted
        // separately.
        changeState(AdLoading)
    }

    /**
     * Returns true only when an ad is held, popupAdFlag.flagEnable is true, and the player is
     * neither playing nor buffering. For example, a loaded ad while a video is buffering gives
     * false, and the ad stays held for a later call.
     */
    fun show(): Boolean {
        if (interstitialAd != null && !popupAdFlag.flagEnable) {
            return false
        }

        if (interstitialAd != null && !tubePlayer.isPlaying && tubePlayer.playbackState != PlaybackState.STATE_BUFFERING) {
            interstitialAd?.show(activity)
            return true
        }

        if (interstitialAd == null) {
            return false
        }


        if (tubePlayer.isPlaying || tubePlayer.playbackState == PlaybackState.STATE_BUFFERING) {
            return false
        }

        return false
    }
}
