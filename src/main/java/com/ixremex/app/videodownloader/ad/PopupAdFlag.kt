/*
 * Starts true, and only toggleFlag changes it because the setter is private.
 */
package com.ixremex.app.videodownloader.ad

/**
 * Whether a full-screen ad may pop up now. A shown ad toggles it off and its dismissal toggles it
 * back on, so two full-screen ads never stack.
 */
class PopupAdFlag {
    var flagEnable = true
        private set

    fun toggleFlag() {
        // Each call flips the value, so shows and dismissals must alternate.
        flagEnable = !flagEnable
    }
}
