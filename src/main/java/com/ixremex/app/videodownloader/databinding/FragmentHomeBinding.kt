/*
 * Binds fragment_home's LinearLayout root to its two fragment containers and its bottom navigation
 * views, all resolved once at construction.
 */
package com.ixremex.app.videodownloader.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixremex.downloader.app.videodownloader.R

/**
 * View binding of fragment_home.xml.
 */
class FragmentHomeBinding private constructor(private val rootLayout: LinearLayout) : ViewBinding {
    val navFragment: FragmentContainerView = rootLayout.need(R.id.nav_fragment)
    /**
     * The binding keeps only the container views; any fragments they host are not referenced here.
     */
    val fragmentPlaying: FragmentContainerView = rootLayout.need(R.id.fragment_playing)
    val bottomNavParent: FrameLayout = rootLayout.need(R.id.bottom_nav_parent)
    val homeBottomMenu: BottomNavigationView = rootLayout.need(R.id.home_bottom_menu)

    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentHomeBinding(view as LinearLayout)
    }
}
