// Plain stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandIn

/** A full-screen ad that can be shown once. */
class InterstitialAd internal constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    /**
     * The activity is not used, unlike the real SDK, which shows the ad over it.
     */
    fun show(activity: Activity) {
        StandIn.show(shown) { fullScreenContentCallback }
        shown = true
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            StandIn.load(callback::onAdFailedToLoad) { callback.onAdLoaded(InterstitialAd()) }
    }
}

/** Result of an interstitial load. */
abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
