/*
 * Binds fragment_quality's LinearLayout root to eleven children, resolved in declaration order at
 * construction. A layout missing any one of them cannot be bound at all.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_quality.xml.
 */
class FragmentQualityBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val imgThumb: ImageView = rootLayout.need(R.id.img_thumb)
    val tvTitle: TextView = rootLayout.need(R.id.tv_title)
    val tvInfo: TextView = rootLayout.need(R.id.tv_info)
    val tabsLayout: FrameLayout = rootLayout.need(R.id.tabs_layout)
    /**
     * need casts to each field's type, so a view with this id that is not a TabLayout fails
     * construction with ClassCastException.
     */
    val tabServers: TabLayout = rootLayout.need(R.id.tab_servers)
    val contentContainer: FrameLayout = rootLayout.need(R.id.content_container)
    val recyclerView: RecyclerView = rootLayout.need(R.id.recycler_view)
    val loadingProgress: ProgressBar = rootLayout.need(R.id.loading_progress)
    val tvError: TextView = rootLayout.need(R.id.tv_error)
    val btnOk: MaterialButton = rootLayout.need(R.id.btn_ok)
    val adContainer: FrameLayout = rootLayout.need(R.id.ad_container)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentQualityBinding(view as LinearLayout)
    }
}
