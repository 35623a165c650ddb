/*
 * Robolectric tests of the library screen over a FakeMediaStore holding three device videos, two
 * in Camera and one in Trips. startLibrary grants or withholds the read permission, launches
 * MainActivity and selects the library tab. The helpers then find the current fragment through
 * three nested fragment managers and read only the RecyclerView's laid-out rows. Because queries
 * and deletes finish asynchronously, every check polls through until, which idles the main looper
 * between tries.
 */
package com.ixremex.app.videodownloader

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.blankj.utilcode.util.CacheDiskUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixremex.app.videodownloader.data.db.AppDatabase
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.testing.FakeMediaStore
import com.ixremex.app.videodownloader.ui.library.FolderDetailFragment
import com.ixremex.app.videodownloader.ui.library.LibraryFragment
import com.ixremex.app.videodownloader.util.AppPermissionUtils
import com.ixremex.downloader.app.videodownloader.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var store: FakeMediaStore
    private lateinit var activity: MainActivity
    /**
     * Uris in insertion order, so index 1 is b.mp4 and index 2 is c.mp4.
     */
    private val videos = ArrayList<Uri>()

    @Before
    fun addDeviceVideos() {
        store = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        videos += store.addVideo("a.mp4", "Camera", 1000)
        videos += store.addVideo("b.mp4", "Camera", 2000)
        videos += store.addVideo("c.mp4", "Trips", 3000)
        // Saved view mode read at launch; the tests expect "1" to open on the video list and "0"
        // on the folder list.
        CacheDiskUtils.getInstance().put("library_type", "1")
    }

    @Test
    fun listsThreeVideosThenTwoFoldersWithCounts() {
        startLibrary()
        until { texts(R.id.tv_title).size == 3 }
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), texts(R.id.tv_title).sorted())
        assertEquals(setOf("Camera", "Trips"), texts(R.id.tv_info).toSet())

        // A toolbar click toggles between the video and folder lists.
        toolbar().performClick()
        until { texts(R.id.tv_folder_name).size == 2 }
        assertEquals("All folders", toolbar().title)
        // Names and counters are zipped row by row, so both lists must come from the same children
        // in the same order.
        assertEquals(setOf("Camera" to "2 videos", "Trips" to "1 video"), texts(R.id.tv_folder_name).zip(texts(R.id.tv_folder_counter)).toSet())

        toolbar().performClick()
        until { texts(R.id.tv_title).size == 3 }
        assertEquals("All videos", toolbar().title)
    }

    @Test
    fun aFolderOpensItsVideosDeletesLikeTheLibraryAndBackReturns() {
        CacheDiskUtils.getInstance().put("library_type", "0")
        startLibrary()
        until { texts(R.id.tv_folder_name).size == 2 }
        row(R.id.tv_folder_name, "Camera").performClick()
        // Waiting on the fragment type as well keeps rows of the outgoing library screen from
        // being counted.
        until { shown() is FolderDetailFragment && texts(R.id.tv_title).size == 2 }
        assertEquals("Camera", toolbar().title)

        deleteRow("a.mp4")
        until { texts(R.id.tv_title) == listOf("b.mp4") }

        (0 until toolbar().childCount).map(toolbar()::getChildAt).first { it is ImageButton }.performClick()
        // The click above hits the toolbar's first ImageButton, its up button; back on the
        // library, Camera has lost a.mp4, so both folders count one video.
        until { shown() is LibraryFragment && texts(R.id.tv_folder_counter) == listOf("1 video", "1 video") }
    }

    @Test
    fun tappingAVideoPlaysItWithTheListedVideosAsQueue() {
        startLibrary()
        until { texts(R.id.tv_title).size == 3 }
        val fragment = shown() as LibraryFragment
        row(R.id.tv_title, "b.mp4").performClick()
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.fragment_playing))
        until { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        // videos[1] is the tapped b.mp4, so the player's current item must be its content uri.
        assertEquals(videos[1].toString(), fragment.tubePlayer.media.videoAndLink.video.url)
        assertEquals(fragment.libraryAdapter.data.map { (it as Video).url }, fragment.tubePlayer.queue.map { it.videoAndLink.video.url })
    }

    @Test
    fun deleteAsksThenRemovesTheVideoAndItsDownloadRecord() {
        // Main-thread queries are allowed because the DAO is also read inside until, on the test's
        // main thread.
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "tube.db")
            .allowMainThreadQueries().build()
        // The record's file is c.mp4's file, so deleting that video must also remove the record.
        runBlocking { db.downloadDao().insert(Download(video_id = "v", status = 3, file_uri = Uri.fromFile(store.file(videos[2])))) }
        startLibrary()
        until { texts(R.id.tv_title).size == 3 }

        deleteRow("c.mp4")
        until { db.downloadDao().getFileUris().isEmpty() && texts(R.id.tv_title).sorted() == listOf("a.mp4", "b.mp4") }
        db.close()
    }

    @Test
    fun withoutPermissionTheGrantBannerAndEmptyViewShowUntilAllowed() {
        startLibrary(grant = false)
        val banner = shown().requireView().findViewById<View>(R.id.permission_container)
        assertTrue(banner.isShown)
        assertEquals(activity.getString(R.string.message_permission), banner.findViewById<TextView>(R.id.tv_title).text.toString())
        until { texts(R.id.tv_message) == listOf(activity.getString(R.string.empty_error_message)) }

        banner.findViewById<View>(R.id.btn_grant).performClick()
        // Robolectric records the request instead of showing a dialog; the test grants it on the
        // application, then delivers the result itself.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(AppPermissionUtils.readVideosPermission), request.requestedPermissions.toList())
        grant()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { texts(R.id.tv_title).size == 3 }
        assertFalse(banner.isShown)
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppPermissionUtils.readVideosPermission)

    /**
     * The grant has to come before buildActivity, since setup runs the whole launch; each idle
     * lets pending navigation finish before the next step.
     */
    private fun startLibrary(grant: Boolean = true) {
        if (grant) grant()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.home_bottom_menu).selectedItemId = R.id.libraryFragment
        idle()
    }

    /** Taps the row's options, accepts the app's dialog and then the system's delete request. */
    private fun deleteRow(title: String) {
        row(R.id.tv_title, title).findViewById<View>(R.id.btn_download_options).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete \"$title\"?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming first means the store has already lost the row when the app receives
        // RESULT_OK for its delete request.
        store.confirmDeletes()
        activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, Intent())
    }

    /**
     * Throws when any level is missing: the activity's nav host, its first child, that child's
     * nav_fragment host, or a primary fragment there.
     */
    private fun shown(): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first()
            .childFragmentManager.findFragmentById(R.id.nav_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    private fun toolbar() = shown().requireView().findViewById<MaterialToolbar>(R.id.tool_bar)

    /**
     * Only laid-out children are returned, so rows scrolled off screen are never seen.
     */
    private fun rows(): List<View> = shown().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        .let { rv -> (0 until rv.childCount).map(rv::getChildAt) }

    private fun texts(id: Int) = rows().mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    private fun row(id: Int, text: String) = rows().first { it.findViewById<TextView>(id)?.text?.toString() == text }

    /**
     * Advances the looper clock by 100 ms, running delayed tasks due by then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Polls for up to 10 s of wall time; the sleep lets background work post results, the idle
     * runs them, and a timeout throws IllegalStateException.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }
}
