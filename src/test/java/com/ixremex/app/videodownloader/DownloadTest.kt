/*
 * Robolectric tests of downloading and the downloads tab against a local stub of the video service
 * and a fake MediaStore provider. setUp points VideoServiceClient at the stub through a system
 * property and registers the fake store. It hands TubeApp the binder of a DownloadService it built
 * itself, so the activity and the tests share one service and its DAOs. Helpers seed rows straight
 * into the database and open the quality sheet or the downloads tab. waitFor polls in real time
 * while stepping the paused looper, because network and database work runs off the main thread.
 */
package com.ixremex.app.videodownloader

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import com.blankj.utilcode.util.CacheDiskUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.app.videodownloader.download.DownloadService
import com.ixremex.app.videodownloader.model.*
import com.ixremex.app.videodownloader.testing.FakeMediaStore
import com.ixremex.app.videodownloader.ui.download.DownloadFragment
import com.ixremex.app.videodownloader.ui.quality.QualityFragment
import com.ixremex.downloader.app.videodownloader.R
import com.ixremex.stubs.videoservice.VideoServiceServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.*

/** Downloading and the downloads tab on the started app. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var server: VideoServiceServer
    private lateinit var store: FakeMediaStore
    private lateinit var service: DownloadService
    private lateinit var activity: MainActivity
    private val cache get() = CacheDiskUtils.getInstance()

    @Before
    fun setUp() {
        // Port 0 lets the stub take any free port.
        server = VideoServiceServer(0).start()
        System.setProperty(VideoServiceClient.URL_PROPERTY, server.baseUrl)
        store = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        idle() // TubeApp's bind gets no binder here
        service = Robolectric.buildService(DownloadService::class.java).create().get()
        TubeApp.downloadServiceBinder = service.onBind(Intent()) as DownloadService.DownloadBinder
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun stop() = server.stop()

    // Each step advances the looper clock by 50 ms.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))

    private fun waitFor(done: () -> Boolean) {
        // Gives up after 400 tries, about 8 s of real sleeping plus looper steps.
        repeat(400) { if (done()) return else Thread.sleep(20).also { idle() } }
        fail()
    }

    // The flow's first emission is the table's current content.
    private fun downloads() = runBlocking { service.downloadDao.getAll().first() }

    private fun video(id: String) = Video(id, "Clip $id", "", "", "", 2000, "")

    private fun seed(id: String, status: Int) = runBlocking {
        service.videoDao.insert(video(id))
        // Only status 3 gets a file in the fake store, under "VideoDownloader", and its uri.
        val uri = if (status == 3) store.addVideo("$id.mp4", "VideoDownloader", 2000) else null
        // The copy carries the id returned by the insert, so callers hold the stored row.
        Download(video_id = id, status = status, file_uri = uri).let { it.copy(id = service.downloadDao.insert(it)) }
    }

    private fun host() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    private fun nav() = host().navController

    // The newest child fragment is the one on top, whether a sheet or a destination.
    private fun view(id: Int) = host().childFragmentManager.fragments.last().requireView().findViewById<View>(id)

    private fun click(id: Int) = view(id).performClick().also { idle() }

    private fun sheet(id: String) {
        nav().navigate(ActivityNavDirections.actionGlobalToQuality(video(id), "download", null))
        idle()
        // The sheet is ready once its loading spinner is hidden.
        waitFor { !view(R.id.loading_progress).isShown }
    }

    private fun tab(rows: Int): DownloadFragment {
        activity.findViewById<View>(R.id.downloadFragment).performClick()
        idle()
        return FragmentManager.findFragment<DownloadFragment>(activity.findViewById(R.id.permission_container))
            .also { waitFor { it.downloadAdapter.itemCount == rows }.also { idle() } }
    }

    // Only a bound row has a view holder, so the !! fails the test when the row is not laid out.
    private fun DownloadFragment.row(i: Int) = binding.recyclerView.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun sheetOfASearchResultShowsSizesAndServer1SavesTheFile() {
        activity.findViewById<EditText>(R.id.search_input).run { setText("piano"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val list = activity.findViewById<ViewGroup>(R.id.recycler_view)
        waitFor { list.childCount > 1 }
        list.getChildAt(0).findViewById<View>(R.id.btn_download_options).performClick()
        idle()
        val sheet = host().childFragmentManager.fragments.last() as QualityFragment
        // The sizes come from the stub server's media files.
        waitFor { sheet.qualityAdapter.data.map { "${it.quality} ${it.size}" } == listOf("144p 5.5 KB", "240p 6.8 KB", "360p 7.3 KB") }

        click(R.id.btn_ok)
        waitFor { downloads().singleOrNull()?.download?.status == 3 }
        val file = store.file(downloads().single().download.file_uri!!)!!
        // The saved bytes match the 144p file, so OK with the sheet's defaults downloads the first
        // quality.
        assertArrayEquals(File(server.mediaDir, "video_144p_audio.mp4").readBytes(), file.readBytes())
    }

    @Test
    fun serviceErrorShowsItsText() {
        sheet("v25")
        // The stub answers v25 with an error, and the sheet shows error_load_streams.
        assertEquals(activity.getString(R.string.error_load_streams), (view(R.id.tv_error) as TextView).text)
    }

    @Test
    fun rateThresholdGoes1To5To10AndAHighRatingOpensTheStore() {
        // The first cancel raises minTotalSuccess to "5" and the second to "10". The final pass
        // taps OK with all 5 stars, which leaves "10", marks the rating as shown and opens the
        // store.
        for (min in listOf("5", "10", null)) {
            nav().navigate(R.id.rateFragment)
            repeat(20) { idle() } // stars fill up to 5
            click(if (min != null) R.id.btn_cancel else R.id.btn_ok)
            assertEquals(min ?: "10", cache.getString("minTotalSuccess"))
        }
        assertEquals("1", cache.getString("isShowRateToUser"))
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    @Test
    fun server2EnqueuesARequestWithTheTitleAndEnoughSuccessesAskToRate() {
        // Index 1 selects the second server tab. Two stored successes meet the starting threshold,
        // so the rate screen follows the download.
        cache.put("download_server", "1", -1)
        cache.put("totalSuccess", "2", -1)
        sheet("v01")
        click(R.id.btn_ok)
        assertEquals(R.id.rateFragment, nav().currentDestination?.id)
        waitFor { downloads().isNotEmpty() }
        val request = shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(downloads()[0].download.download_id!!)
        // The DownloadManager request is titled with the video title and the quality.
        assertEquals("Clip v01 | 144p", shadowOf(request).title)
    }

    @Test
    fun tabListsAdRestoredAndSavedRowsThatPlayOrRedownload() {
        val ad = """[{"appPackage":"com.example.other","icon":"","title":"Ad","desc":""}]"""
        Firebase.remoteConfig.setDefaultsAsync(mapOf("in_house" to ad))
        // setDefaultsAsync completes asynchronously, so the wait ends only once the in-house ad
        // value reads back.
        waitFor { Firebase.remoteConfig.getString("in_house") == ad }
        // With both permissions granted, the tab lists the stored files instead of asking for a
        // grant.
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.POST_NOTIFICATIONS")
        // A store file with no database row shows up as the restored row at index 1.
        val lost = store.addVideo("Lost clip.mp4", "VideoDownloader", 2000)
        seed("v01", 3)
        val played = seed("v02", 3)
        seed("v03", 4)
        val tab = tab(5)
        assertTrue(tab.downloadAdapter.data[0] is InHouseAdItem)
        assertEquals(lost, (tab.downloadAdapter.data[1] as DownloadAndVideo).download.file_uri)
        // Only row 2 offers redownload. Tapping it opens the quality sheet, while row 3 plays
        // v02's file with three items queued.
        assertEquals(listOf(false, true, false), (1..3).map { tab.row(it).findViewById<View>(R.id.btn_redownload).isShown })
        tab.row(3).performClick()
        assertEquals(played.file_uri.toString(), tab.tubePlayer.media.videoAndLink.video.url)
        assertEquals(3, tab.tubePlayer.queue.size)
        tab.row(2).performClick()
        idle()
        assertEquals(R.id.qualityFragment, nav().currentDestination?.id)
    }

    @Test
    fun optionsStopARunningDownloadAndDeleteAFinishedOneWithItsFile() {
        // Its stream trickles: the download runs until cancelled.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val url = "http://localhost:${slow.address.port}/"
        slow.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 0)
            // The /m path trickles one byte every 9 ms until the write fails; any other path
            // returns JSON linking to /m. runCatching absorbs the write failure when the client
            // disconnects.
            runCatching { ex.responseBody.use { while (ex.requestURI.path == "/m") it.write(1).also { _ -> it.flush(); Thread.sleep(9) }; it.write("""{"wa":[{"quality":"","link":"${url}m"}]}""".toByteArray()) } }
        }
        slow.start()
        System.setProperty(VideoServiceClient.URL_PROPERTY, url)
        val file = store.file(seed("v01", 3).file_uri!!)!!
        // A row seeded with status 1 is started by hand and reaches status 2 while it streams.
        service.startDownload(seed("v02", 1))
        val tab = tab(2)
        waitFor { downloads()[0].download.status == 2 }
        // The options button on the running row stops it. Its row disappears and its partial file
        // goes, leaving one file in the store.
        tab.row(0).findViewById<View>(R.id.btn_download_options).performClick()
        waitFor { tab.downloadAdapter.itemCount == 1 }
        assertEquals(1, store.root.walk().count { it.isFile })
        // A delay of 0 closes the server at once.
        slow.stop(0)
        idle()

        deleteRow(tab, 0)
        waitFor { tab.downloadAdapter.hasEmptyView() }
        assertFalse(file.exists())
    }

    @Test
    fun aDeletedDownloadIsNotRestored() {
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.POST_NOTIFICATIONS")
        seed("v01", 3)
        seed("v02", 3)
        val tab = tab(2)
        val kept = (tab.downloadAdapter.data[1] as DownloadAndVideo).download
        deleteRow(tab, 0)
        waitFor { downloads().size == 1 }
        // The deleted file must not come back as something to restore, in the database or in the
        // list.
        assertFalse(activity.restoreDatabaseViewModel.hasRestoreContent())
        idle()
        assertEquals(listOf(kept), downloads().map { it.download })
        assertEquals(listOf(kept), tab.downloadAdapter.data.map { (it as DownloadAndVideo).download })
    }

    /** Taps the row's delete, accepts the app's dialog and then the system's delete request. */
    private fun deleteRow(tab: DownloadFragment, i: Int) {
        tab.row(i).findViewById<View>(R.id.btn_download_options).performClick()
        idle()
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
        store.confirmDeletes()
        // The fake store approves the pending delete, and the activity then receives RESULT_OK as
        // the answer to its last IntentSender request.
        activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, Intent())
        idle()
    }
}
