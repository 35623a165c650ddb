/*
 * Wraps the inflated error or empty layout and exposes its container, icon, title and message
 * views as typed fields, each fetched through need once, when the binding is built. A caller
 * either binds a view it already has or inflates a detached one and attaches the root itself.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of tube_error.xml, the empty/error view of lists.
 */
class TubeErrorBinding private constructor(private val rootLayout: RelativeLayout) : ViewBinding {
    val errorContainer: LinearLayout = rootLayout.need(R.id.error_container)
    val imgError: ImageView = rootLayout.need(R.id.img_error)
    val tvTitle: TextView = rootLayout.need(R.id.tv_title)
    val tvMessage: TextView = rootLayout.need(R.id.tv_message)

    override fun getRoot(): RelativeLayout = rootLayout

    companion object {
        /**
         * The cast throws ClassCastException unless the view passed in is the layout's
         * RelativeLayout root.
         */
        @JvmStatic
        fun bind(view: View) = TubeErrorBinding(view as RelativeLayout)

        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.tube_error, null, false))
    }
}
