/*
 * Builds the navigation from the library to a folder's detail screen, carrying the folder.
 */
package com.ixremex.app.videodownloader.ui.library

import android.os.Bundle
import androidx.navigation.NavDirections
import com.ixremex.app.videodownloader.model.Folder
import com.ixremex.downloader.app.videodownloader.R

object LibraryFragmentDirections {
    private data class ActionLibraryToFolderDetail(val folder: Folder) : NavDirections {
        override val actionId = R.id.action_library_to_folder_detail

        /**
         * Builds a fresh Bundle on each access, under the key "folder" that
         * FolderDetailFragmentArgs.fromBundle reads.
         */
        override val arguments: Bundle
            get() = Bundle().apply { putParcelable("folder", folder) }
    }

    fun actionLibraryToFolderDetail(folder: Folder): NavDirections = ActionLibraryToFolderDetail(folder)
}
