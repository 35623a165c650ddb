/*
 * Holds activity_update's root LinearLayout and the two children found at construction. A missing
 * id makes need throw NullPointerException naming that id.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of activity_update.xml.
 */
class ActivityUpdateBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val toolBar: MaterialToolbar = rootLayout.need(R.id.tool_bar)
    val btnUpdate: MaterialButton = rootLayout.need(R.id.btn_update)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityUpdateBinding(view as LinearLayout)
    }
}
