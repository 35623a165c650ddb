/*
 * A runnable start rather than a plain test: main serves the video service on a free port, sets
 * the client URL property, runs the start test with JUnitCore, prints failures and exits with 0 or
 * 1. start launches MainActivity, idles past the delayed search ad, searches for QUERY when it is
 * set and prints the shown view tree.
 */
package com.ixremex.app.videodownloader

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.downloader.app.videodownloader.R
import com.ixremex.stubs.videoservice.VideoServiceServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The README's start: runs the video-service replacement, launches MainActivity under Robolectric
 * (the host) and prints each visible view with its text. With QUERY set, it searches for it first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The search ad is scheduled 8 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        System.getenv("QUERY")?.let { query ->
            val input = activity.findViewById<EditText>(R.id.search_input)
            input.setText(query)
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
            // Twenty rounds of sleep plus a 500 ms idle let the search response render; nothing
            // checks that it arrived.
            repeat(20) { Thread.sleep(100); idle() }
        }
        println("=== Screen of ${activity.javaClass.simpleName} ===")
        print(activity.window.decorView, 0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * A hidden view returns before its children, which skips its whole subtree; views with neither
     * id nor text are left out, but their children still print, one level deeper.
     */
    private fun print(view: View, depth: Int) {
        if (!view.isShown) return
        // runCatching covers ids with no resource entry, which throw.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }
        if (id != null || text != null) {
            println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = VideoServiceServer(0).start()
            System.setProperty(VideoServiceClient.URL_PROPERTY, server.baseUrl)
            println("Video service replacement at ${server.baseUrl}")
            // Runs the class under its Robolectric runner; the system property set above is
            // visible inside it.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
