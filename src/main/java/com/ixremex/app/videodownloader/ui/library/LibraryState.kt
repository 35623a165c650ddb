/*
 * Tells an empty library apart from one with rows.
 */
package com.ixremex.app.videodownloader.ui.library

import com.ixremex.app.videodownloader.model.ListItem

/**
 * What the library shows: nothing, or its videos or folders.
 */
sealed class LibraryState

object EmptyState : LibraryState()

/**
 * Its rows are either videos or folders.
 */
data class ContentState(val data: List<ListItem>) : LibraryState()
