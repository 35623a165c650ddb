package com.ixremex.app.videodownloader.model

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the app's lists. Item types: 0 video, 1 native ad, 2 in-house ad, 5 folder.
 */
interface ListItem : MultiItemEntity
