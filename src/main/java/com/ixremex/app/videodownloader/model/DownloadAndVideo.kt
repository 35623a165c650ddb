/*
 * Pairs a download row with the video its video_id points to, shown as a list row of type 0.
 */
package com.ixremex.app.videodownloader.model

import androidx.room.Embedded
import androidx.room.Relation

data class DownloadAndVideo(
    @Embedded val download: Download,
    @Relation(parentColumn = "video_id", entityColumn = "id") val video: Video
) : ListItem {
    override val itemType: Int get() = 0
}
