package com.ixremex.app.videodownloader.model

import android.net.Uri
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One download of a video at a quality. status: 1 queued, 2 running, 3 done, 4 failed.
 * [download_id] is the system DownloadManager's id (server 2), null for the app's own service.
 */
@Entity(tableName = "download")
data class Download(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val video_id: String,
    val status: Int = 1,
    val max: Long = 0,
    val progress: Long = 0,
    val quality: String = "",
    val download_id: Long? = null,
    val file_uri: Uri? = null,
    val created_at: Long = System.currentTimeMillis()
)
