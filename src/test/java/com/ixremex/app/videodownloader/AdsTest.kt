/*
 * Robolectric tests of the four ad slots on a started MainActivity, timed by the paused main
 * looper's clock. start() subscribes to every slot's state LiveData before the activity starts, so
 * the log records each state with the time it arrived. idle and idleTo then advance the clock
 * relative to logged entries, which lets tests assert exact delays. MobileAds.failNextLoads arms
 * failures for the next loads, the @After hook disarms them, and texts() reads the visible text
 * under a view to tell whether an ad rendered.
 */
package com.ixremex.app.videodownloader

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.Navigation
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.downloader.app.videodownloader.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var activity: MainActivity
    /** Each slot's states as they reach it ("search AdMustEnqueue"), with the looper clock's time. */
    private val log = mutableListOf<Pair<String, Long>>()

    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        // observeForever needs no lifecycle owner, and subscribing between create() and start()
        // catches every state set from then on.
        with(activity.adManager) { listOf("search" to searchAd.state, "session" to userSessionAd.state, "exit" to exitAd.state, "return" to returnAppAd.state) }
            .forEach { (slot, state) -> state.observeForever { log += "$slot ${it.javaClass.simpleName}" to SystemClock.uptimeMillis() } }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true)
        idle(0)
        return controller
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [ms] after the last time [entry] was logged. */
    private fun idleTo(entry: String, ms: Long) = idle(timeOf(entry) + ms - SystemClock.uptimeMillis())

    private fun timeOf(entry: String) = log.last { it.first == entry }.second

    private fun texts(v: View?): List<String> = when {
        // Hidden views contribute nothing, so an empty list means nothing is shown.
        v == null || !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun sheet(): View {
        activity.onBackPressedDispatcher.onBackPressed()
        idle(0)
        // The sheet is the newest child fragment of the activity's nav host.
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last().requireView()
    }

    @After
    fun clearFailures() = MobileAds.failNextLoads(0)

    @Test
    fun searchAdLoadsEightSecondsAfterStartAndShowsAboveSearch() {
        start()
        // The process counts as foreground before any ad timing is checked.
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().lifecycle.currentState)
        // Nothing shows 7999 ms after the enqueue and the ad shows 1 ms later, so the load happens
        // exactly 8000 ms after it.
        idleTo("search AdMustEnqueue", 7999)
        assertEquals(emptyList<String>(), texts(activity.findViewById(R.id.search_ad)))
        idle(1)
        assertTrue(texts(activity.findViewById(R.id.search_ad)).contains("Test ad"))
    }

    @Test
    fun failedSearchLoadsRetryAfterRetryMinutesThenAfterFourMinutes() {
        // Failures are armed for the search loads only: the session ad loads at 10 s, the return-app ad at 120 s.
        MobileAds.failNextLoads(1)
        start()
        // The armed failures cover the loads at 8000 and 68000 ms, and the two armed at about 121
        // s cover 188000 and 368000. Gaps grow 60, 120 and 180 s, the fourth failure reports
        // AdLoadFailed, and 240 s later the load succeeds.
        idle(11_000)
        MobileAds.failNextLoads(1)
        idle(110_000)
        MobileAds.failNextLoads(2)
        idle(490_000)
        // Times are reported relative to the search slot's enqueue entry.
        val enqueued = timeOf("search AdMustEnqueue")
        val results = listOf("search AdMustRetry", "search AdLoadFailed", "search AdLoadSuccess")
        assertEquals(
            listOf("8000 AdMustRetry", "68000 AdMustRetry", "188000 AdMustRetry", "368000 AdLoadFailed", "608000 AdLoadSuccess"),
            log.filter { it.first in results }.map { "${it.second - enqueued} ${it.first.substringAfter(' ')}" }
        )
    }

    @Test
    fun tabChangeShowsTheLoadedSessionAdOnlyWhileThePopupFlagIsOn() {
        start()
        val menu = activity.findViewById<BottomNavigationView>(R.id.home_bottom_menu)
        idleTo("session AdMustEnqueue", 10_000)
        assertTrue(log.any { it.first == "session AdLoadSuccess" })
        val flag = activity.adManager.returnAppAd.popupAdFlag
        // The first toggle turns the flag off, so the tab change shows nothing. The second turns
        // it back on, and the flag still reads true after the ad hides.
        flag.toggleFlag()
        menu.selectedItemId = R.id.downloadFragment
        idle(100)
        assertFalse(log.any { it.first == "session AdDisplayed" })
        flag.toggleFlag()
        menu.selectedItemId = R.id.libraryFragment
        idle(100)
        assertEquals(listOf("session AdDisplayed", "session AdHidden"), log.map { it.first }.takeLast(2))
        assertTrue(flag.flagEnable)
    }

    @Test
    fun returningToTheAppShowsTheLoadedAppOpenAd() {
        val controller = start()
        idleTo("return AdMustEnqueue", 120_000)
        assertTrue(log.any { it.first == "return AdLoadSuccess" })
        controller.pause().stop()
        // ProcessLifecycleOwner dispatches its stop only after a short delay, so a full second
        // lets the app count as backgrounded before it returns.
        idle(1000)
        controller.start().resume()
        idle(0)
        assertEquals(listOf("return AdDisplayed", "return AdHidden"), log.map { it.first }.takeLast(2))
    }

    @Test
    fun backOnIdleHomeOpensTheExitSheetWithAnAdAndItsButtonClosesTheApp() {
        start()
        val sheet = sheet()
        assertTrue(texts(sheet.findViewById(R.id.exit_native_ad_layout)).contains("Test ad"))
        sheet.findViewById<View>(R.id.btn_exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitSheetCountsDownAndClosesTheAppWhenTheExitAdFails() {
        start()
        // Arming after start() makes the failure hit the exit ad load that the sheet triggers.
        MobileAds.failNextLoads(1)
        val sheet = sheet()
        assertEquals(listOf("Closing in 3…"), texts(sheet.findViewById(R.id.tv_auto_exit)))
        // The countdown starts at 3 and reads 0 at 3999 ms after the failure, with the app still
        // open.
        idleTo("exit AdLoadFailed", 3999)
        assertEquals(listOf("Closing in 0…"), texts(sheet.findViewById(R.id.tv_auto_exit)))
        assertFalse(activity.isFinishing)
        // Robolectric spends a 15 ms frame on each shown step, so the last one comes at 4060 ms.
        idle(100)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qualitySheetPutsTheBannerIntoItsAdContainer() {
        start()
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(
            ActivityNavDirections.actionGlobalToQuality(Video("v", "t", "a", "", "", 1000, "u"), null, null)
        )
        idle(0)
        val sheet = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.last().requireView()
        assertEquals(listOf("Ad"), texts(sheet.findViewById(R.id.ad_container)))
    }
}
