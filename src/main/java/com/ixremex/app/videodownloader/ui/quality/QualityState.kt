/*
 * Drives the quality sheet through loading, content or an error.
 */
package com.ixremex.app.videodownloader.ui.quality

import com.ixremex.app.videodownloader.model.VideoAndLink

/**
 * What the quality sheet shows: loading, a video's streams, or an error message.
 */
sealed class QualityState

object LoadingState : QualityState()

/**
 * Holds the video with its streams; their sizes arrive separately.
 */
data class ContentState(val videoAndLink: VideoAndLink) : QualityState()

data class ErrorState(val message: String) : QualityState()
