// Plain stand-in for the Google Mobile Ads SDK, not the real SDK: no network, no ad content.
// Loads finish on the main thread through the given callbacks; MobileAds.failNextLoads(n) makes the next n loads fail.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.LoadedNativeAd
import com.google.android.gms.ads.nativead.NativeAd

/** Shared behaviour of the stand-in: posted load results, pending failures, full-screen shows. */
internal object StandIn {
    const val DOMAIN = "com.google.android.gms.ads"
    private var failures = 0

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    @Synchronized
    fun setFailures(count: Int) {
        failures = count.coerceAtLeast(0)
    }

    @Synchronized
    private fun takeFailure() = (failures > 0).also { if (it) failures-- }

    /** Posts [onLoaded], or [onFailed] with a no-fill error while failures are pending. */
    fun load(onFailed: (LoadAdError) -> Unit, onLoaded: () -> Unit) {
        val fail = takeFailure()
        post { if (fail) onFailed(LoadAdError(3, "No fill.", DOMAIN)) else onLoaded() }
    }

    /** Reports shown and impression, then dismissed in a later post; an ad shown before fails to show. */
    fun show(shownBefore: Boolean, callback: () -> FullScreenContentCallback?) = post {
        if (shownBefore) {
            callback()?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown.", DOMAIN))
            return@post
        }
        callback()?.onAdShowedFullScreenContent()
        callback()?.onAdImpression()
        post { callback()?.onAdDismissedFullScreenContent() }
    }
}

/** Entry point of the SDK. */
object MobileAds {
    /**
     * The real SDK initializes itself and its mediation adapters here; this stub does nothing.
     */
    @JvmStatic
    fun initialize(context: Context) {
    }

    /** Stand-in only: the next [count] ad loads of any kind fail with a no-fill error; 0 clears. */
    @JvmStatic
    fun failNextLoads(count: Int) = StandIn.setFailures(count)
}

/** An ad request. */
class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** An error of the SDK. */
open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

/** A failed ad load. */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

/** Events of a full-screen ad. */
abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

/** Events of an AdLoader's loads. */
abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdLoaded() {}
}

/** Media of a native ad. */
interface MediaContent {
    val aspectRatio: Float
}

/** Loads native ads; each one is handed to the forNativeAd listener before onAdLoaded. */
class AdLoader private constructor(private val onAd: (NativeAd) -> Unit, private val listener: AdListener?) {
    fun loadAd(request: AdRequest) = StandIn.load({ listener?.onAdFailedToLoad(it) }) {
        onAd(LoadedNativeAd(listener))
        listener?.onAdLoaded()
    }

    class Builder(context: Context, adUnitId: String) {
        private var onAd: (NativeAd) -> Unit = {}
        private var listener: AdListener? = null

        fun forNativeAd(listener: (NativeAd) -> Unit) = apply { onAd = listener }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        /**
         * The options are ignored here, whereas the real builder applies them to the native ads it
         * loads.
         */
        fun withNativeAdOptions(options: com.google.android.gms.ads.nativead.NativeAdOptions) = this
        fun build() = AdLoader(onAd, listener)
    }
}

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * The height is fixed at 50 here; the real SDK computes the anchored adaptive height from
         * the device and the width.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

/** A banner view; a loaded banner shows the plain text "Ad". */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    private var size: AdSize? = null
    private var destroyed = false

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun loadAd(request: AdRequest) {
        check(size != null && adUnitId != null) { "The ad size and ad unit ID must be set before loadAd is called." }
        StandIn.load({}) {
            if (destroyed) return@load
            removeAllViews()
            addView(TextView(context).apply { text = "Ad" })
        }
    }

    /**
     * pause and resume do nothing in this stub; on the real AdView they pause and resume the
     * banner's processing.
     */
    fun pause() {}

    fun resume() {}

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
