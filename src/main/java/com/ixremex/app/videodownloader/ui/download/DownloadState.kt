/*
 * Tells an empty downloads screen apart from one with rows.
 */
package com.ixremex.app.videodownloader.ui.download

import com.ixremex.app.videodownloader.model.ListItem

/**
 * What the downloads screen shows: nothing, or its rows (downloads and maybe an in-house ad).
 */
sealed class DownloadState

object EmptyState : DownloadState()

/**
 * Its rows may mix downloads with an in-house ad.
 */
data class ContentState(val data: List<ListItem>) : DownloadState()
