/*
 * Search tests plus the ServedApp base that PlayTest shares. ServedApp starts a VideoServiceServer
 * on a free port before each test, stores its base URL in the client's URL property and stops it
 * afterwards. startAndSearch launches MainActivity, submits a query through the IME search action
 * and waits for SearchViewModel's results. The lookups walk from the activity's nav host to
 * HomeFragment, then to its inner nav host and the SearchFragment shown there.
 */
package com.ixremex.app.videodownloader

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.app.videodownloader.ui.home.HomeFragment
import com.ixremex.app.videodownloader.ui.quality.*
import com.ixremex.app.videodownloader.ui.search.*
import com.ixremex.downloader.app.videodownloader.R
import com.ixremex.stubs.videoservice.VideoServiceServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the video-service replacement on loopback and starts the app against it. */
abstract class ServedApp {
    /**
     * Port 0 lets the system pick a free port; baseUrl is read after start.
     */
    val server = VideoServiceServer(0)
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        System.setProperty(VideoServiceClient.URL_PROPERTY, server.start().baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Idles the main looper until [done], for up to 10 s. */
    fun until(what: String, done: () -> Boolean) {
        // 100 tries 100 ms apart make the 10 s limit; done is checked before sleeping, so a
        // condition that is already true returns at once.
        repeat(100) { if (done()) return else Thread.sleep(100).also { idle() } }
        fail("timed out: $what")
    }

    /**
     * single throws unless exactly one fragment of the type is there.
     */
    fun <T> top(type: Class<T>) = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.filterIsInstance(type).single()
    val home get() = top(HomeFragment::class.java)
    val search get() = (home.childFragmentManager.findFragmentById(R.id.nav_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment as SearchFragment
    val results get() = search.requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /** Starts the app, types [query] in the search field and waits for the first page. */
    fun startAndSearch(query: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val input = search.requireView().findViewById<EditText>(R.id.search_input)
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The provider returns the fragment's existing SearchViewModel, the one the screen
        // observes.
        val model = ViewModelProvider(search)[SearchViewModel::class.java]
        // Matching the query rules out a results value that belongs to another query.
        until("results of $query") { model.results.value?.query == query }
        idle()
    }

    /**
     * Reads laid-out children only, not the whole adapter.
     */
    fun titles(list: RecyclerView) = list.children.mapNotNull { it.findViewById<TextView>(R.id.tv_title)?.text?.toString() }.toList()
}

@RunWith(RobolectricTestRunner::class)
class SearchTest : ServedApp() {

    @Test
    fun queryListsMatchesAndScrollingToTheEndLoadsTheNextPage() {
        startAndSearch("music")
        // A page holds 10 results, and the test expects 13 "music" matches, so the second page
        // adds 3.
        assertEquals(10, search.searchAdapter.data.size)
        assertTrue(titles(results).isNotEmpty() && titles(results).all { it.contains("music", true) })

        // Reaching the last item triggers loading of the next page.
        results.scrollToPosition(search.searchAdapter.itemCount - 1)
        until("second page") { search.searchAdapter.data.size == 13 }
    }

    @Test
    fun queryWithoutMatchShowsNoRows() {
        startAndSearch("zebra")
        assertTrue(search.searchAdapter.data.isEmpty() && titles(results).isEmpty())
    }

    @Test
    fun downloadButtonOpensQualitySheetToDownload() {
        startAndSearch("cat")
        results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_download_options).performClick()
        idle()
        val args = QualityFragmentArgs.fromBundle(top(QualityFragment::class.java).requireArguments())
        assertEquals("download" to "v14", args.action to args.video.id)
    }

    @Test
    fun republishPackageSendsDownloadsToTheUpdateScreenWhichOpensItsStorePage() {
        startAndSearch("cat")
        // A package default in Remote Config makes the download button open UpdateActivity instead
        // of the quality sheet.
        val defaults = Firebase.remoteConfig.setDefaultsAsync(mapOf("package" to "com.example.republished"))
        until("remote config defaults") { defaults.isComplete }
        results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_download_options).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)

        // The recorded intent is replayed into a new UpdateActivity, whose button opens that
        // package's page through a market uri.
        val update = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        update.findViewById<View>(R.id.btn_update).performClick()
        assertEquals("market://details?id=com.example.republished", shadowOf(update).nextStartedActivity.dataString)
        // Restores the shipped defaults so the package value does not reach later tests in this
        // process.
        val shipped = Firebase.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        until("shipped defaults") { shipped.isComplete }
    }
}
