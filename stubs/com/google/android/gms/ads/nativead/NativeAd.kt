// Plain stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent

/** A native ad's assets. */
abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val mediaContent: MediaContent?
    abstract val icon: Image?

    abstract fun destroy()

    /** An image asset. */
    abstract class Image {
        abstract val drawable: Drawable?
    }
}

/** The native ad an AdLoader delivers: plain text, no media, no icon. */
internal class LoadedNativeAd(val listener: AdListener?) : NativeAd() {
    override val headline = "Test ad"
    override val body = "A plain test ad."
    override val callToAction = "Open"
    override val mediaContent: MediaContent? = null
    override val icon: Image? = null

    override fun destroy() {}
}

/** Options of an AdLoader's native ads. */
class NativeAdOptions private constructor() {
    class Builder {
        fun setAdChoicesPlacement(placement: Int) = this
        fun build() = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_TOP_LEFT = 0
    }
}

/** The view a native ad is shown in; clicks on its asset views report onAdClicked. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    fun setNativeAd(ad: NativeAd) {
        // Only click listeners are set, and not on mediaView; the real SDK also records
        // impressions for the registered ad.
        listOfNotNull(headlineView, bodyView, callToActionView, iconView).forEach {
            it.setOnClickListener { (ad as? LoadedNativeAd)?.listener?.onAdClicked() }
        }
    }
}

/** The view for a native ad's media; the stand-in has no media to draw. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Empty here, unlike the real SDK, which draws the ad's media in this view.
     */
    fun setMediaContent(mediaContent: MediaContent?) {}
}
