/*
 * Runs app-side downloads as a bound service that DownloadRepository reaches through the binder
 * and calls with saved rows. Each download is a lazy coroutine registered in jobs under its row
 * id. It fetches the stream link, creates a media-store entry, copies the HTTP body into it while
 * writing progress about twice a second, then publishes the entry and marks the row done.
 * stopDownload cancels that job, waits for its cleanup and deletes the row. onCreate fails rows
 * left over from an earlier process, and onDestroy cancels every job.
 */
package com.ixremex.app.videodownloader.download

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import com.blankj.utilcode.util.CacheDiskUtils
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.data.db.VideoDao
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.app.videodownloader.ext.removeSpecialChars
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.util.SdkUtils
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * Bound service that downloads a video's stream with audio over HTTP into the shared media store
 * ([RELATIVE_PATH], so files outlive the app), one coroutine per download row, and keeps the row's
 * status, progress and media-store uri up to date.
 */
@AndroidEntryPoint(Service::class)
class DownloadService : Hilt_DownloadService() {

    /**
     * What [TubeApp][com.ixremex.app.videodownloader.TubeApp] keeps after binding.
     */
    class DownloadBinder(val service: DownloadService) : Binder()

    /**
     * Hilt injects these fields in super.onCreate(), so none of them may be used before onCreate
     * runs.
     */
    @Inject
    lateinit var downloadDao: DownloadDao

    @Inject
    lateinit var videoDao: VideoDao

    @Inject
    lateinit var client: VideoServiceClient

    /**
     * Created with the service, so every bind returns the same binder object.
     */
    private val binder = DownloadBinder(this)

    /**
     * A failed or cancelled download leaves the others and the scope running, and IO suits the
     * blocking HTTP and stream calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Maps row id to its running job; a concurrent map, because callers add entries while IO
     * workers remove them as jobs finish.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    override fun onCreate() {
        super.onCreate()
        // A new service runs nothing: rows left queued or running by an ended process failed.
        scope.launch { downloadDao.failStaleServiceDownloads() }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Stops every download; each job's cancellation path deletes its partial entry but leaves
        // its row at status 2 for the next onCreate.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Downloads [download] (a saved row: its id, video_id and quality are used).
     */
    fun startDownload(download: Download) {
        // A second call for a row that is already running is ignored, so one row never gets two
        // writers.
        if (jobs.containsKey(download.id)) return
        // Started only once registered, so its own removal from [jobs] cannot come first.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Works on a local copy set to running (2); every later write replaces the whole row
            // with this copy.
            var current = download.copy(status = 2)
            var file: Uri? = null
            try {
                // A missing video is handled like any other failure below, and the row ends as 4.
                val video = videoDao.getById(download.video_id) ?: throw IOException("No video ${download.video_id}")
                // The link is fetched before any entry exists, so a failure here leaves nothing to
                // delete.
                val url = client.getLink(video).getWithAudioLinkFromQuality(download.quality)
                // A title that is blank after stripping, such as one made only of symbols, falls
                // back to the video id as the file name.
                val target = newFile(video.title.removeSpecialChars().ifBlank { video.id })
                // Kept at once, so every failure path below can delete the entry.
                file = target
                // Status 2 is written only now, after both the link and the entry succeeded.
                downloadDao.update(current)
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 30_000
                    // Any non-2xx response becomes an IOException, so the row fails and the empty
                    // entry is deleted.
                    if (connection.responseCode !in 200..299) {
                        throw IOException("HTTP ${connection.responseCode} for $url")
                    }
                    // contentLengthLong is -1 when the server sends no length; clamping it to 0
                    // tells the end step to use the received count instead.
                    current = current.copy(max = connection.contentLengthLong.coerceAtLeast(0))
                    downloadDao.update(current)
                    var received = 0L
                    var lastUpdate = SystemClock.elapsedRealtime()
                    connection.inputStream.use { input ->
                        contentResolver.openOutputStream(target)!!.use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Blocking read and write do not check for cancellation, so this
                                // does it between chunks of up to 64 KiB.
                                ensureActive()
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                received += count
                                // Throttles database writes to one per PROGRESS_INTERVAL_MS, so a
                                // fast stream updates progress about twice a second and not on
                                // every buffer.
                                if (SystemClock.elapsedRealtime() - lastUpdate >= PROGRESS_INTERVAL_MS) {
                                    lastUpdate = SystemClock.elapsedRealtime()
                                    current = current.copy(progress = received)
                                    downloadDao.update(current)
                                }
                            }
                        }
                    }
                    // With an unknown length, max is 0; for example, 10,485,760 bytes received
                    // sets max to 10,485,760, so a finished row never shows 0 of N.
                    val max = if (current.max > 0) current.max else received
                    // From Q the entry was created pending; clearing IS_PENDING makes it visible
                    // to other apps only once the copy is complete.
                    if (SdkUtils.isApiGreaterOrEqualAndroidQ()) {
                        contentResolver.update(target, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
                    }
                    current = current.copy(status = 3, max = max, progress = received, file_uri = target)
                } finally {
                    connection.disconnect()
                }
                // The done row is written only after the connection has been closed.
                downloadDao.update(current)
                // Counts app-run successes; DownloadRepository counts the system ones.
                countSuccess()
            } catch (e: CancellationException) {
                // stopDownload deletes the row.
                file?.let { contentResolver.delete(it, null, null) }
                // Rethrown so the Exception branch below never catches cancellation and marks the
                // row failed.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Download ${download.id} failed", e)
                file?.let { contentResolver.delete(it, null, null) }
                // current holds the last progress written, so the failed row shows how far the
                // download got.
                downloadDao.update(current.copy(status = 4))
            } finally {
                // Runs on every outcome, so a row that failed or was cancelled can be started
                // again.
                jobs.remove(download.id)
            }
        }
        jobs[download.id] = job
        job.start()
    }

    /**
     * Cancels [download] if it runs, deletes its partial file and its row.
     */
    fun stopDownload(download: Download) {
        // Read before launching, so the job looked up is the one running at the time of the call.
        val job = jobs[download.id]
        scope.launch {
            // cancelAndJoin waits for the job's catch and finally blocks, so the entry is deleted
            // and the map cleared before the row goes; with no job, only the row is deleted.
            job?.cancelAndJoin()
            downloadDao.delete(download)
        }
    }

    /**
     * A new media-store video: from Android Q pending in [RELATIVE_PATH] (the store picks a free
     * name), before it a new file in the public folder of the same path.
     */
    private fun newFile(name: String): Uri {
        // The name gets .mp4 and the type video/mp4 on every API level.
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "$name.mp4")
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        }
        if (SdkUtils.isApiGreaterOrEqualAndroidQ()) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, RELATIVE_PATH)
            // The pending flag keeps the entry hidden from other apps until the download clears
            // it.
            values.put(MediaStore.Video.Media.IS_PENDING, 1)
        } else {
            // Before Q the file is first created on disk, and only its path is then registered
            // with the store.
            val dir = File(Environment.getExternalStorageDirectory(), RELATIVE_PATH).apply { mkdirs() }
            var file = File(dir, "$name.mp4")
            var index = 1
            // Tries name.mp4, then "name (1).mp4", "name (2).mp4" and so on, until createNewFile
            // finds a free name.
            while (!file.createNewFile()) {
                file = File(dir, "$name ($index).mp4")
                index++
            }
            values.put(MediaStore.Video.Media.DATA, file.path)
        }
        // A null insert becomes an IOException, which startDownload turns into a failed row.
        return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("No media store entry for $name")
    }

    companion object {
        private const val TAG = "DownloadService"
        /**
         * The shortest gap between two progress writes of one download.
         */
        private const val PROGRESS_INTERVAL_MS = 500L

        /** The media store's folder of this service's files. */
        const val RELATIVE_PATH = "Movies/VideoDownloader/"

        /**
         * Raises the "totalSuccess" counter (a string without expiry) that the quality sheet reads.
         * On the main thread: utilcodex sets itself up with a main-thread Handler on first use.
         */
        suspend fun countSuccess() = withContext(Dispatchers.Main) {
            // Read and put run on the main thread with no suspension between them, so concurrent
            // callers cannot interleave and lose an increment.
            val cache = CacheDiskUtils.getInstance()
            // A missing or non-numeric value counts as 0; for example, "7" becomes "8".
            val old = cache.getString("totalSuccess", "0")?.toIntOrNull() ?: 0
            cache.put("totalSuccess", (old + 1).toString(), -1)
        }
    }
}
