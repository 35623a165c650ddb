/*
 * Keeps a video together with its streams, which are reached through getLink.
 */
package com.ixremex.app.videodownloader.model

/**
 * A video with its streams. An offline video has no streams: its url is what plays.
 */
data class VideoAndLink(val video: Video, private val link: Link) {
    fun getLink() = link
}
