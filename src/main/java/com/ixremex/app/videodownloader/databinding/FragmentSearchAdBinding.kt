/*
 * Binds fragment_search_ad's bare FrameLayout root and looks up no children; inflate builds the
 * view and bind wraps it.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_search_ad.xml: a bare frame the shown ad view is put into.
 */
class FragmentSearchAdBinding private constructor(private val rootLayout: FrameLayout) : ViewBinding {
    override fun getRoot(): FrameLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentSearchAdBinding(view as FrameLayout)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSearchAdBinding {
            // Inflating with the parent but without attaching lets the root take the parent's
            // layout params. Attaching is then done by hand.
            val root = inflater.inflate(R.layout.fragment_search_ad, parent, false)
            // With a null parent nothing is attached, even when attachToParent is true.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }
    }
}
