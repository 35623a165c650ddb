/*
 * Wraps the fragment's LinearLayout root and looks up its two children once, at construction.
 * Later accesses read the stored references.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_download.xml.
 */
class FragmentDownloadBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val permissionContainer: LinearLayout = rootLayout.need(R.id.permission_container)
    val recyclerView: RecyclerView = rootLayout.need(R.id.recycler_view)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentDownloadBinding(view as LinearLayout)
    }
}
