/*
 * Wraps the activity's ConstraintLayout root and resolves its nav host child once, at
 * construction, through need, which throws if that child is missing.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of activity_main.xml.
 */
class ActivityMainBinding(private val rootLayout: ConstraintLayout) : ViewBinding {
    val navHostFragment: FragmentContainerView = rootLayout.need(R.id.nav_host_fragment)

    override fun getRoot(): ConstraintLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityMainBinding(view as ConstraintLayout)
    }
}
