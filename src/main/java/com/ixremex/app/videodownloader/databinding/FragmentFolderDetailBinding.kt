/*
 * Binds fragment_folder_detail's LinearLayout root to its toolbar and list. need finds both
 * anywhere in the subtree, not only among direct children.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_folder_detail.xml.
 */
class FragmentFolderDetailBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val toolBar: MaterialToolbar = rootLayout.need(R.id.tool_bar)
    val recyclerView: RecyclerView = rootLayout.need(R.id.recycler_view)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentFolderDetailBinding(view as LinearLayout)
    }
}
