/*
 * Binds fragment_search's LinearLayout root to the search input, the ad container and the result
 * list, each found once at construction.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.textfield.TextInputEditText
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_search.xml.
 */
class FragmentSearchBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val searchInput: TextInputEditText = rootLayout.need(R.id.search_input)
    /**
     * Only the container view; the ad fragment placed in it is not referenced by this binding.
     */
    val searchAd: FragmentContainerView = rootLayout.need(R.id.search_ad)
    val recyclerView: RecyclerView = rootLayout.need(R.id.recycler_view)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentSearchBinding(view as LinearLayout)
    }
}
