/*
 * Binds the search ad layout: a NativeAdView root plus the five views its ad content fills, each
 * fetched through need at construction. Callers either bind an existing root or inflate one, and
 * the inflate method decides for itself whether the root is attached.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of view_search_ad.xml: a native ad view and its asset views.
 */
class ViewSearchAdBinding private constructor(private val rootLayout: NativeAdView) : ViewBinding {
    val adHeadline: TextView = rootLayout.need(R.id.ad_headline)
    val adBody: TextView = rootLayout.need(R.id.ad_body)
    val adCallToAction: Button = rootLayout.need(R.id.ad_call_to_action)
    val adMedia: MediaView = rootLayout.need(R.id.ad_media)
    val adAppIcon: ImageView = rootLayout.need(R.id.ad_app_icon)

    override fun getRoot(): NativeAdView = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewSearchAdBinding(view as NativeAdView)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewSearchAdBinding {
            // Passing the parent but false lets the parent build layout params for the root, while
            // attaching stays in this method's hands.
            val root = inflater.inflate(R.layout.view_search_ad, parent, false)
            // With attachToParent true but a null parent, nothing is attached and the binding is
            // still returned; addView keeps the params that inflate generated.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }
    }
}
