/*
 * Launches MainActivity under Robolectric and checks its start state: the application class, a
 * three-item bottom menu with home selected, a player sheet at zero peek height, and search as the
 * home tab's nested destination. It then selects each tab in turn and ends on home. Every shown
 * fragment must be resumed and visible, and the home graph must be back on search afterwards.
 */
package com.ixremex.app.videodownloader

import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixremex.downloader.app.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsHomeWithThreeTabsThatOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted work so the nested navigation has settled before anything is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is TubeApp)

        val menu = activity.findViewById<BottomNavigationView>(R.id.home_bottom_menu)
        assertEquals(3, menu.menu.size())
        assertEquals(R.id.menuHome, menu.selectedItemId)
        assertEquals(0, BottomSheetBehavior.from(activity.findViewById<View>(R.id.fragment_playing)).peekHeight)

        // The path runs from the activity's host to its first child, the home screen, and on to
        // that screen's own nav_fragment host.
        val homeNavHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.first().childFragmentManager.findFragmentById(R.id.nav_fragment) as NavHostFragment
        assertEquals(R.id.searchFragment, homeNavHost.navController.currentDestination?.id)

        for (tab in listOf(R.id.downloadFragment, R.id.libraryFragment, R.id.menuHome)) {
            menu.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
            // The tabs are destinations of the nested host, so its primary fragment is the screen
            // being shown.
            val shown = homeNavHost.childFragmentManager.primaryNavigationFragment!!
            assertTrue(shown.isResumed && shown.view!!.isShown)
        }
        assertEquals(R.id.searchFragment, homeNavHost.navController.currentDestination?.id)
    }
}
