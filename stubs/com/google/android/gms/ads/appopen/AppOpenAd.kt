// Plain stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandIn

/** A full-screen ad shown when the app opens; it can be shown once. */
class AppOpenAd internal constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun show(activity: Activity) {
        StandIn.show(shown) { fullScreenContentCallback }
        shown = true
    }

    /** Result of an app-open load. */
    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        /**
         * The orientation is dropped here, unlike the real SDK, which requests an ad for that
         * orientation.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) =
            load(context, adUnitId, request, callback)

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            StandIn.load(callback::onAdFailedToLoad) { callback.onAdLoaded(AppOpenAd()) }
    }
}
