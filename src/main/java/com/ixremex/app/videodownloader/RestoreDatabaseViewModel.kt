package com.ixremex.app.videodownloader

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.data.db.VideoDao
import com.ixremex.app.videodownloader.download.DownloadService
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.Video
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import javax.inject.Inject

/**
 * Puts downloaded video files that no download row knows (e.g. after the database was lost) back
 * into the database as finished downloads. Looks in the app service's folder and in the system
 * downloads' folder (Download/VideoDownloader).
 */
@HiltViewModel
class RestoreDatabaseViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val videoDao: VideoDao,
    private val downloadDao: DownloadDao
) : ViewModel() {

    private val mutex = Mutex()

    /**
     * Whether there are files to restore. Blocking but cheap: a folder listing and one query.
     */
    fun hasRestoreContent(): Boolean = runBlocking(Dispatchers.IO) { lostFiles().isNotEmpty() }

    fun restoreContent() {
        viewModelScope.launch(Dispatchers.IO) {
            mutex.withLock {
                lostFiles().forEach { file ->
                    val uri = Uri.fromFile(file)
                    val name = file.nameWithoutExtension
                    videoDao.insert(Video(name, name, "", "", uri.toString(), durationOf(file), uri.toString()))
                    downloadDao.insert(
                        Download(
                            video_id = name,
                            status = 3,
                            max = file.length(),
                            progress = file.length(),
                            file_uri = uri,
                            created_at = file.lastModified()
                        )
                    )
                }
            }
        }
    }

    /** Blocking: runs queries, call it off the main thread. */
    private fun lostFiles(): List<File> {
        // A running download's file is not known yet: wait until none runs.
        if (downloadDao.countActive() > 0) return emptyList()
        val known = downloadDao.getFileUris().toSet()
        val folders = listOf(
            DownloadService.downloadDir(context),
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader")
        )
        return folders.flatMap { it.listFiles()?.toList().orEmpty() }.filter {
            it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS && Uri.fromFile(it).toString() !in known
        }
    }

    private fun durationOf(file: File): Long = try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    } catch (e: Exception) {
        0L
    }

    private companion object {
        val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mkv", "webm", "3gp", "mov")
    }
}
