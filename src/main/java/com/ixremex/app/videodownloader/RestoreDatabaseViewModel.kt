/*
 * Compares the media store's videos in the download service's folder with every file uri the
 * database has held. Each unmatched video becomes a video row plus a download row.
 * hasRestoreContent asks synchronously whether any exist, and restoreContent inserts them in the
 * background; both go through lostVideos.
 */
package com.ixremex.app.videodownloader

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.data.db.VideoDao
import com.ixremex.app.videodownloader.download.DownloadService
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.util.SdkUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * Puts videos the download service saved in the media store ([DownloadService.RELATIVE_PATH]) that
 * no download row knows or knew (e.g. after a reinstall) back into the database as finished downloads.
 */
@HiltViewModel
class RestoreDatabaseViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val videoDao: VideoDao,
    private val downloadDao: DownloadDao
) : ViewModel() {

    /**
     * Serializes restoreContent runs, so a second run queries only after the first has written its
     * rows and nothing is restored twice.
     */
    private val mutex = Mutex()

    /** Every file uri a row has held here: the file of a row the user deleted is not restored. */
    private val everKnown = ConcurrentHashMap.newKeySet<String>()

    /**
     * Whether there are videos to restore. Blocking but cheap: two queries.
     */
    fun hasRestoreContent(): Boolean = runBlocking(Dispatchers.IO) { lostVideos().isNotEmpty() }

    fun restoreContent() {
        // Runs on the IO dispatcher because lostVideos and the DAO calls block. The job is
        // cancelled with viewModelScope when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            mutex.withLock {
                lostVideos().forEach { video ->
                    videoDao.insert(video)
                    // file_uri holds the same content uri string as the video's id, so the next
                    // lostVideos call finds it through getFileUris and skips the file.
                    downloadDao.insert(Download(video_id = video.id, status = 3, file_uri = Uri.parse(video.url)))
                }
            }
        }
    }

    /** Blocking: runs queries, call it off the main thread. Each video's id and url are its uri. */
    private fun lostVideos(): List<Video> {
        // Merges the current rows' uris into everKnown and tests against the whole set, so a uri
        // removed from the database since an earlier call on this ViewModel still counts as known.
        val known = everKnown.apply { addAll(downloadDao.getFileUris()) }
        // A running download's file is not known yet: wait until none runs.
        if (downloadDao.countActive() > 0) return emptyList()
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // From Android Q, RELATIVE_PATH must equal the folder exactly. Before Q, DATA is the
        // absolute path, and LIKE matches any path that contains the folder after a slash.
        val (selection, folder) = if (SdkUtils.isApiGreaterOrEqualAndroidQ()) {
            "${MediaStore.Video.Media.RELATIVE_PATH} = ?" to DownloadService.RELATIVE_PATH
        } else {
            "${MediaStore.Video.Media.DATA} LIKE ?" to "%/${DownloadService.RELATIVE_PATH}%"
        }
        val columns = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION)
        val videos = ArrayList<Video>()
        context.contentResolver.query(collection, columns, selection, arrayOf(folder), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Built in the same content uri form as the stored file_uri values, so the
                // membership test compares like with like.
                val uri = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString()
                if (uri !in known) videos.add(Video(uri, cursor.getString(1).orEmpty(), "", "", uri, cursor.getLong(2), uri))
            }
        }
        return videos
    }
}
