/*
 * Wraps one permission row and gives its title and grant button as typed fields, fetched through
 * need when the binding is built; the caller fills the title and handles the button.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of view_ask_permission.xml, one "grant this permission" row.
 */
class ViewAskPermissionBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val tvTitle: TextView = rootLayout.need(R.id.tv_title)
    val btnGrant: MaterialButton = rootLayout.need(R.id.btn_grant)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewAskPermissionBinding(view as LinearLayout)

        /**
         * Inflated with no parent, so the row shows only after the caller adds getRoot() to a
         * container.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.view_ask_permission, null, false))
    }
}
