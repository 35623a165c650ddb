/*
 * Fetches a video's streams on IO and publishes them at once, then measures each stream's size in
 * parallel and publishes the sized list on a second LiveData. Saving a download is handed to
 * DownloadRepository.
 */
package com.ixremex.app.videodownloader.ui.quality

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.app.videodownloader.download.DownloadRepository
import com.ixremex.app.videodownloader.model.LinkDetail
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.model.VideoAndLink
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import javax.inject.Inject

/**
 * Loads a video's streams for the quality sheet, measures their sizes, and records downloads.
 */
@HiltViewModel
class QualityViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: VideoServiceClient,
    private val downloadRepository: DownloadRepository
) : ViewModel() {

    private val _uiState = MutableLiveData<QualityState>()
    val uiState: LiveData<QualityState> = _uiState

    /**
     * Kept apart from uiState so the sheet can show the streams before their sizes are known.
     */
    private val _linkDetailsWithSize = MutableLiveData<List<LinkDetail>>()
    val linkDetailsWithSize: LiveData<List<LinkDetail>> = _linkDetailsWithSize

    private var job: Job? = null

    /**
     * Publishes [LoadingState], then [ContentState] and later the streams with their sizes, or
     * [ErrorState].
     */
    fun getLink(video: Video) {
        // Cancels the fetch for an earlier video so its result cannot replace this one.
        job?.cancel()
        _uiState.value = LoadingState
        job = viewModelScope.launch {
            val link = try {
                withContext(Dispatchers.IO) { client.getLink(video) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = ErrorState(context.getString(R.string.error_load_streams))
                return@launch
            }
            // A reply with no streams at all gets its own error message.
            if (link.getNALinkDetail().isEmpty() && link.getWALinkDetail().isEmpty()) {
                _uiState.value = ErrorState(context.getString(R.string.error_no_streams))
                return@launch
            }
            _uiState.value = ContentState(VideoAndLink(video, link))
            _linkDetailsWithSize.value = withContext(Dispatchers.IO) {
                // Lists video-only streams first, then those with audio, and keeps that order.
                measure(link.getNALinkDetail() + link.getWALinkDetail())
            }
        }
    }

    /**
     * Saves [video] and a download of it at [quality]: [downloadId] is the system DownloadManager's
     * id (then the record follows that download), null to download with the app's service.
     */
    fun saveVideoAndDownload(video: Video, quality: String, downloadId: Long? = null) {
        downloadRepository.save(video, quality, downloadId)
    }

    private suspend fun measure(details: List<LinkDetail>): List<LinkDetail> = coroutineScope {
        // Each distinct url is measured once, all at the same time; a failed request counts as -1.
        val sizes = details.map { it.link }.distinct().associateWith { url ->
            async { runCatching { client.contentLength(url) }.getOrDefault(-1L) }
        }
        // A size of 0 or less leaves the stream's size as it was.
        details.map { detail ->
            val bytes = sizes.getValue(detail.link).await()
            if (bytes > 0) detail.copy(size = sizeText(bytes)) else detail
        }
    }

    private fun sizeText(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is under 1024 or the unit is GB. Example: 1536 gives 1.5
        // KB, 5,368,709,120 gives 5.0 GB, and 2 TB stays at 2048.0 GB.
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Plain bytes print without decimals, as in 500 B; Locale.US fixes the decimal point.
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
