/*
 * Queries the media store off the main thread and posts the result as LibraryState. Every listing
 * goes through queryVideos, which maps each row to a Video whose artist_url holds the bucket name
 * and whose thumb and url hold its content uri. Folders are built by grouping those videos, and
 * deleteDownload links a media-store video back to its download rows by uri.
 */
package com.ixremex.app.videodownloader.ui.library

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.model.Folder
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.Video
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import javax.inject.Inject

/**
 * The device's videos (MediaStore), as a list or grouped by folder (bucket).
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val downloadDao: DownloadDao
) : ViewModel() {

    val _uiState = MutableLiveData<LibraryState>()
    val uiState: LiveData<LibraryState> = _uiState

    fun getVideos() = load { queryVideos(null, null) }

    /**
     * Rows come newest first and groupBy keeps first-seen order, so folders are ordered by their
     * newest video, which also supplies the thumb. Example: a (Camera), b (Movies), c (Camera)
     * give Camera with 2 and thumb a, then Movies with 1 and thumb b.
     */
    fun getFolders() = load {
        queryVideos(null, null).groupBy { it.artist_url }.map { (name, videos) ->
            Folder(name, videos.size, videos.first().thumb)
        }
    }

    fun getFolderVideo(name: String) = load {
        // The bucket name is bound as a selection argument rather than pasted into the selection.
        queryVideos("${MediaStore.Video.Media.BUCKET_DISPLAY_NAME} = ?", arrayOf(name))
    }

    /**
     * Finds, while the file is still there, the download rows of the video at [url] (its content
     * uri, or the file it stands for), and returns the call that deletes them once the file is gone.
     */
    fun deleteDownload(url: String): () -> Unit {
        val fileUris = listOfNotNull(url, filePathOf(url)?.let { Uri.fromFile(File(it)).toString() })
        return { viewModelScope.launch(Dispatchers.IO) { fileUris.forEach { downloadDao.deleteByFileUri(it) } } }
    }

    private fun load(query: () -> List<ListItem>) {
        // Uses postValue because the query runs on an IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            val data = query()
            _uiState.postValue(if (data.isEmpty()) EmptyState else ContentState(data))
        }
    }

    private fun queryVideos(selection: String?, selectionArgs: Array<String>?): List<Video> {
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DURATION
        )
        val videos = ArrayList<Video>()
        // Any failure, such as a missing read permission, is logged and yields only the videos
        // read so far, often none.
        try {
            context.contentResolver.query(
                collection, projection, selection, selectionArgs, "${MediaStore.Video.Media.DATE_ADDED} DESC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                val bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    // Takes the display name first, then the title, then an empty string.
                    val title = cursor.getString(nameColumn) ?: cursor.getString(titleColumn) ?: ""
                    val bucket = cursor.getString(bucketColumn) ?: ""
                    // Fills Video with an empty artist, the bucket as artist_url, and the content
                    // uri as both thumb and url; duration is in milliseconds.
                    videos.add(Video(id.toString(), title, "", bucket, uri, cursor.getLong(durationColumn), uri))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "MediaStore query failed", e)
        }
        return videos
    }

    @Suppress("DEPRECATION")
    private fun filePathOf(url: String): String? = try {
        // DATA is the file path column; the result is null when there is no row or no cursor, or
        // when the query throws.
        context.contentResolver.query(Uri.parse(url), arrayOf(MediaStore.Video.Media.DATA), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val TAG = "LibraryViewModel"
    }
}
