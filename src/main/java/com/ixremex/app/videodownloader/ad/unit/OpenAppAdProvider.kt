/*
 * Loads an app open ad through the Google Mobile Ads SDK, keeps the loaded ad with the time it was
 * loaded, and reports its lifecycle as AdState values on a LiveData. The nested load callback
 * stores the ad, resets the retry count, and attaches a full-screen callback that turns show,
 * dismiss, click and show-failure events into state changes. Load failures and show failures share
 * one retry budget: the first three post AdMustRetry and any later one posts AdLoadFailed.
 * Reacting to AdMustRetry is left to whoever observes state. isValid accepts an ad only if it is
 * still held and was loaded less than four hours ago.
 */
package com.ixremex.app.videodownloader.ad.unit

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ixremex.app.videodownloader.ad.AdClicked
import com.ixremex.app.videodownloader.ad.AdDisplayed
import com.ixremex.app.videodownloader.ad.AdHidden
import com.ixremex.app.videodownloader.ad.AdLoadFailed
import com.ixremex.app.videodownloader.ad.AdLoadSuccess
import com.ixremex.app.videodownloader.ad.AdMustEnqueue
import com.ixremex.app.videodownloader.ad.AdMustRetry
import com.ixremex.app.videodownloader.ad.AdState
import com.ixremex.app.videodownloader.ad.PopupAdFlag
import com.ixremex.app.videodownloader.ext.logD
import com.ixremex.app.videodownloader.firebase.AppAnalytics
import java.util.Date

class OpenAppAdProvider(val activity: Activity, val popupAdFlag: PopupAdFlag, val adUnitId: String) {

    /**
     * Built lazily, so the runnable is only created the first time actionLoadAd is read.
     */
    val actionLoadAd by lazy { ActionLoadRunnable(2, this) }

    var appOpenAd: AppOpenAd? = null
    var isEnqueuedLoadAction = false
    /**
     * Epoch milliseconds of the last successful load. 0L means nothing has loaded yet, and isValid
     * checks for that first. Dismissing or failing to show clears appOpenAd but leaves this value
     * as it was.
     */
    var loadTime: Long = 0L
    /**
     * Counts consecutive failures across both loading and showing. It is reset only by a
     * successful load.
     */
    var retry = 0
    /**
     * Written only through changeState. Outside code should observe the read-only state property.
     */
    val _state = MutableLiveData<AdState>()
    val state: LiveData<AdState> get() = _state

    class OpenAppAdLoadCallback(private val provider: OpenAppAdProvider) :
        AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) {
            // A successful load gives the next round of failures a fresh budget of three retries.
            provider.retry = 0
            provider.appOpenAd = ad
            provider.loadTime = Date().time
            // The callback is attached before AdLoadSuccess is posted, so an observer that shows
            // the ad right away already gets these events.
            provider.appOpenAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        logD(TAG, "RETURN AD dismissed fullscreen content.")
                        // Clearing the ad makes isValid return false after one show, even though
                        // loadTime is still within the four-hour window.
                        provider.appOpenAd = null
                        provider.changeState(AdHidden)
                        // The flag is toggled both when the ad is shown and when it is dismissed,
                        // so one full display flips it twice.
                        provider.popupAdFlag.toggleFlag()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        provider.appOpenAd = null
                        // The value of retry decides the state. At 0, 1 or 2 it is incremented and
                        // AdMustRetry is posted, so three retries are allowed. On the fourth
                        // failure in a row retry is already 3 and AdLoadFailed is posted.
                        if (provider.retry < 3) {
                            provider.retry++
                            provider.changeState(AdMustRetry)
                        } else {
                            logD(TAG, "RETURN AD is max retry, do nothing")
                            provider.changeState(AdLoadFailed)
                        }
                    }

                    override fun onAdShowedFullScreenContent() {
                        AppAnalytics.logEvent("return_ad_shown")
                        provider.changeState(AdDisplayed)
                        provider.popupAdFlag.toggleFlag()
                    }

                    override fun onAdClicked() {
                        logD(TAG, "RETURN AD was clicked.")
                        provider.changeState(AdClicked)
                    }

                    override fun onAdImpression() {
                        logD(TAG, "RETURN AD recorded an impression.")
                    }
                }
            provider.changeState(AdLoadSuccess)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            LogUtils.eTag(TAG, "Load RETURN AD error", loadAdError)
            provider.appOpenAd = null
            // Same budget as a failed show: three failures in a row post AdMustRetry, and the
            // fourth posts AdLoadFailed.
            if (provider.retry < 3) {
                provider.retry++
                provider.changeState(AdMustRetry)
            } else {
                logD(TAG, "RETURN AD is max retry, do nothing")
                provider.changeState(AdLoadFailed)
            }
        }
    }

    fun changeState(next: AdState) {
        // postValue may be called off the main thread, and the SDK callbacks rely on that. If
        // several states are posted before the main thread runs, observers only receive the last
        // one.
        _state.postValue(next)
        logD("RETURN AD is change to state: ${next::class.java.simpleName}")
    }


    fun isValid(): Boolean {
        if (loadTime == 0L) {
            logD(TAG, "RETURN AD is not loaded")
            return false
        }
        val wasLoadTimeLessThanNHoursAgo =
            Date().time - loadTime < 4 /*hours*/ * 3_600_000L
        return if (!wasLoadTimeLessThanNHoursAgo) {
            logD(TAG, "RETURN AD is expired because load more than 4 hours")
            // An expired ad is dropped and AdMustEnqueue is posted, so calling isValid can itself
            // change state.
            appOpenAd = null
            changeState(AdMustEnqueue)
            false
        } else {
            // Inside the window this still returns false if the ad was cleared by a dismiss or a
            // failure.
            appOpenAd != null
        }
    }

    private fun load() {
        val request = AdRequest.Builder().build()
        // Each load gets a new callback bound to this provider and requests portrait orientation.
        AppOpenAd.load(
            activity, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            OpenAppAdLoadCallback(this)
        )
    }

    companion object {
        private const val TAG = "OpenAppAdProvider"
    }
}
