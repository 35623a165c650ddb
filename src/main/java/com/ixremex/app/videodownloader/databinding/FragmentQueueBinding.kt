/*
 * The layout's root is the RecyclerView, so bind passes the same view as both root and list and
 * looks up nothing.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * View binding of res/layout/fragment_queue.xml, whose root is the list itself.
 */
class FragmentQueueBinding private constructor(private val rootView: RecyclerView, val recyclerView: RecyclerView) :
    ViewBinding {
    override fun getRoot(): RecyclerView = rootView

    companion object {
        @JvmStatic
        fun bind(view: View): FragmentQueueBinding {
            // Throws ClassCastException unless the view is a RecyclerView.
            val list = view as RecyclerView
            return FragmentQueueBinding(list, list)
        }
    }
}
