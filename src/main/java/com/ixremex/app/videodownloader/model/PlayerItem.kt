/*
 * Wraps a video and its streams with the quality asked for; id comes from the video, and EMPTY has
 * an empty id, which TubePlayer.startPlay treats as nothing to load.
 */
package com.ixremex.app.videodownloader.model

/**
 * An item of the player's queue. [type] tells where it comes from: [TYPE_ONLINE], [TYPE_OFFLINE].
 */
data class PlayerItem(val videoAndLink: VideoAndLink, val quality: String, val type: Int) : ListItem {
    val id: String get() = videoAndLink.video.id

    override val itemType: Int get() = 0

    companion object {
        const val TYPE_ONLINE = 0
        const val TYPE_OFFLINE = 1
        val EMPTY = PlayerItem(
            VideoAndLink(Video("", "", "", "", "", 0, ""), Link(emptyList(), emptyList(), null)), "", TYPE_ONLINE
        )
    }
}
