/*
 * Persists a requested download and hands it to whichever engine runs it: the bound
 * DownloadService for app-run downloads, or a polling loop over DownloadManager for system ones.
 * The loop is driven by a Room flow of active system rows. For each row, refresh writes back a
 * changed copy, deletes a row that vanished, or counts a success. Every write to the table
 * re-emits the flow, and collectLatest then restarts the loop with fresh rows. All work runs on
 * the IO dispatcher under a supervisor, so a failed launch only logs and never cancels its
 * siblings.
 */
package com.ixremex.app.videodownloader.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Log
import com.ixremex.app.videodownloader.TubeApp
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.data.db.VideoDao
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.Video
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Records new downloads and starts them (app service), and keeps rows of system DownloadManager
 * downloads in step with the system while any is queued or running. Works in an app-wide scope, so
 * it outlives the screen that asked.
 */
@Singleton
class DownloadRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val videoDao: VideoDao,
    private val downloadDao: DownloadDao
) {
    /**
     * A failure in one save or refresh cancels neither the other launches nor the tracking
     * collector; the handler only logs, so a failed save is not retried.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w(TAG, "Download record failed", e) }
    )

    /**
     * Set once and never reset, so only the first trackSystemDownloads call in a process starts a
     * collector.
     */
    private val tracking = AtomicBoolean(false)

    /**
     * Saves [video] and a queued download of it at [quality]. Without [downloadId] the app's
     * DownloadService runs it; with one (the system DownloadManager's id) it is tracked.
     */
    fun save(video: Video, quality: String, downloadId: Long?) {
        scope.launch {
            videoDao.insert(video)
            // The new row takes status 1 and id 0 from the Download defaults; insert returns the
            // generated id, which the copy carries so later updates hit this row.
            val download = Download(video_id = video.id, quality = quality, download_id = downloadId)
            val saved = download.copy(id = downloadDao.insert(download))
            if (downloadId != null) {
                // Repeat calls return at once, and a collector that is already running picks the
                // new row up from the table's next emission.
                trackSystemDownloads()
            } else {
                val service = TubeApp.downloadServiceBinder?.service
                // With no service bound the row cannot run, so it is marked failed (4) instead of
                // staying queued with nothing to start it.
                if (service != null) service.startDownload(saved) else downloadDao.update(saved.copy(status = 4))
            }
        }
    }

    /**
     * Starts, once per process, following the rows that have a download_id and status 1 or 2:
     * every second each is read from DownloadManager; running -> 2 with bytes, successful -> 3 with
     * its media-store uri (else its local uri), failed -> 4, gone (removed) -> row deleted.
     */
    fun trackSystemDownloads() {
        // compareAndSet lets exactly one caller launch the collector, even when several calls
        // race.
        if (!tracking.compareAndSet(false, true)) return
        scope.launch {
            // Every write to the table emits again and restarts the loop with fresh rows.
            downloadDao.observeActiveSystemDownloads().collectLatest { rows ->
                while (rows.isNotEmpty()) {
                    rows.forEach { refresh(it) }
                    // Cancellation from collectLatest lands here between rounds, or inside the
                    // suspend calls of refresh.
                    delay(1000)
                }
            }
        }
    }

    private suspend fun refresh(row: Download) {
        // A row with no system id has nothing to query and is left as it is.
        val downloadId = row.download_id ?: return
        // as? yields null if the service is not a DownloadManager, and the row stays untouched.
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val updated = try {
            // A null cursor also leaves the row unchanged until the next round.
            val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId)) ?: return
            cursor.use {
                // No result for the id means the system download was removed; null here makes the
                // code below delete the row.
                if (!cursor.moveToFirst()) return@use null
                // DownloadManager reports -1 while the total size is unknown, which is why the
                // running case clamps it.
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val mediaColumn = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI)
                        // Prefers the media-provider uri; getColumnIndex gives -1 where the column
                        // is absent, and a null value falls back to the local uri, which may
                        // itself be null.
                        val fileUri = (if (mediaColumn >= 0) cursor.getString(mediaColumn) else null)
                            ?: cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        // A finished row reports the bytes as both max and progress; for example,
                        // 5,242,880 bytes received reads as 5,242,880 of 5,242,880.
                        row.copy(status = 3, max = bytes, progress = bytes, file_uri = fileUri?.let { Uri.parse(it) })
                    }

                    // Failure keeps the earlier progress; pending, paused and running all fall to
                    // else as status 2, with negative sizes clamped to 0.
                    DownloadManager.STATUS_FAILED -> row.copy(status = 4)
                    else -> row.copy(status = 2, max = total.coerceAtLeast(0), progress = bytes.coerceAtLeast(0))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "DownloadManager query failed for $downloadId", e)
            return
        }
        // Our own write restarts the collector: the write and the count must not be cut off.
        withContext(NonCancellable) {
            when {
                updated == null -> downloadDao.delete(row)
                // Data-class equality skips the write when nothing changed, so an idle download
                // does not re-emit the flow and restart the loop every second.
                updated != row -> {
                    downloadDao.update(updated)
                    // Counted only on the write that sets status 3; after it the row leaves the
                    // tracked statuses 1 and 2, so it is not refreshed again.
                    if (updated.status == 3) DownloadService.countSuccess()
                }
            }
        }
    }

    private companion object {
        const val TAG = "DownloadRepository"
    }
}
