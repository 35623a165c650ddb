/*
 * Reads the folder detail screen's folder from its arguments Bundle.
 */
package com.ixremex.app.videodownloader.ui.library

import android.os.Bundle
import androidx.navigation.NavArgs
import com.ixremex.app.videodownloader.model.Folder

data class FolderDetailFragmentArgs(val folder: Folder) : NavArgs {
    companion object {
        /**
         * The key "folder" must match the one in LibraryFragmentDirections; a missing folder
         * throws IllegalArgumentException.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = FolderDetailFragmentArgs(
            requireNotNull(bundle.getParcelable<Folder>("folder")) { "Argument \"folder\" is missing" }
        )
    }
}
