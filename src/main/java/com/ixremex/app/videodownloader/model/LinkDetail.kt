package com.ixremex.app.videodownloader.model

/**
 * One stream of a video: its quality label ("360p"), its size as text once measured, and its url.
 */
data class LinkDetail(val quality: String, val size: String?, val link: String)
