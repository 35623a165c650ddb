/*
 * Reads the quality sheet's arguments from a Bundle.
 */
package com.ixremex.app.videodownloader.ui.quality

import android.os.Bundle
import androidx.navigation.NavArgs
import com.ixremex.app.videodownloader.model.Video

/** The quality sheet's arguments, as ActivityNavDirections puts them. */
data class QualityFragmentArgs(val video: Video, val action: String?, val playQuality: String?) : NavArgs {
    companion object {
        /**
         * video is required and throws IllegalArgumentException when missing; action and
         * playQuality are null when absent.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = QualityFragmentArgs(
            requireNotNull(bundle.getParcelable<Video>("video")) { "Argument \"video\" is missing" },
            bundle.getString("action"),
            bundle.getString("playQuality")
        )
    }
}
