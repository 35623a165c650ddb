/*
 * Binds fragment_library's LinearLayout root to a toolbar, a LinearLayout container and a list.
 * Each one is required: a missing id makes need throw NullPointerException naming it.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_library.xml.
 */
class FragmentLibraryBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val toolBar: MaterialToolbar = rootLayout.need(R.id.tool_bar)
    val permissionContainer: LinearLayout = rootLayout.need(R.id.permission_container)
    val recyclerView: RecyclerView = rootLayout.need(R.id.recycler_view)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentLibraryBinding(view as LinearLayout)
    }
}
