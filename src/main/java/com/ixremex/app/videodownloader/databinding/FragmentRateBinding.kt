/*
 * Binds fragment_rate's LinearLayout root to its rating bar and two buttons, resolved once at
 * construction and kept as stored references.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_rate.xml.
 */
class FragmentRateBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val ratingBar: RatingBar = rootLayout.need(R.id.rating_bar)
    val btnOk: MaterialButton = rootLayout.need(R.id.btn_ok)
    val btnCancel: MaterialButton = rootLayout.need(R.id.btn_cancel)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentRateBinding(view as LinearLayout)
    }
}
