/*
 * Groups a video's streams; getWithAudioLinkFromQuality falls back to the first stream with audio
 * and throws NoSuchElementException when wa is empty.
 */
package com.ixremex.app.videodownloader.model

/**
 * A video's streams: [na] video-only streams (played with [audio]), [wa] streams with audio.
 */
data class Link(val na: List<LinkDetail>, val wa: List<LinkDetail>, val audio: String?) {
    fun getNALinkDetail() = na

    fun getWALinkDetail() = wa

    /**
     * The url of the stream with audio at [quality], else the first one with audio.
     */
    fun getWithAudioLinkFromQuality(quality: String) =
        (wa.firstOrNull { it.quality == quality } ?: wa.first()).link
}
