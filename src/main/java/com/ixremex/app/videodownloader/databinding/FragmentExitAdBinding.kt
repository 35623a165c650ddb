/*
 * Binds fragment_exit_ad's LinearLayout root to its four children, resolved in field order at
 * construction. The first missing id stops the rest and makes bind throw.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_exit_ad.xml.
 */
class FragmentExitAdBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val loading: ProgressBar = rootLayout.need(R.id.loading)
    val tvAutoExit: TextView = rootLayout.need(R.id.tv_auto_exit)
    val exitNativeAdLayout: FrameLayout = rootLayout.need(R.id.exit_native_ad_layout)
    val btnExit: MaterialButton = rootLayout.need(R.id.btn_exit)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentExitAdBinding(view as LinearLayout)
    }
}
