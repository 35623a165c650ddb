/*
 * A plain HashMap; this class adds and removes no entries itself, and its callers fill and read
 * it.
 */
package com.ixremex.app.videodownloader.ad.unit

import com.ixremex.app.videodownloader.model.InHouseAdItem

/**
 * The in-house ad picked for each screen, keyed by the screen's name, so a screen keeps showing
 * the same app until it gets installed.
 */
class InHouseAd {
    val cachedAdMap = HashMap<String, InHouseAdItem>()
}
