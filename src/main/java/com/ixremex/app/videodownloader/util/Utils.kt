/*
 * Small stateless helpers used across the screens. They cover a remote-config check that diverts
 * downloads, permission and API-level queries, the stored server choice, opening a store listing,
 * and navigation shortcuts for fragments. AppConfig reads Firebase Remote Config's current values,
 * and CacheUtils reads the disk cache.
 */
package com.ixremex.app.videodownloader.util

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.Utils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ixremex.downloader.app.videodownloader.R

object AppConfig {
    /**
     * True when remote config names another package that republishes this app: downloads then
     * lead to the update screen.
     */
    fun isRepublishPackageValid(): Boolean {
        val republishPackage = Firebase.remoteConfig.getString("package")
        // A blank value, or one equal to this app's own package name, yields false.
        return republishPackage.isNotBlank() && republishPackage != Utils.getApp().packageName
    }
}

object AppPermissionUtils {
    val readVideosPermission: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /** A grant button is needed for a runtime permission of this API level that is not granted. */
    fun needShowClickToGrantPermissionButton(permission: String): Boolean {
        // Notification permission is a runtime grant only from API 33, so older devices never need
        // the button for it.
        if (permission == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false
        }
        return !PermissionUtils.isGranted(permission)
    }
}

object CacheUtils {
    /** The server tab chosen on the quality sheet, stored as text under "download_server". */
    fun getSelectedServerIndex() = CacheDiskUtils.getInstance().getString("download_server", "0").toIntOrNull() ?: 0
}

object SdkUtils {
    fun isApiGreaterOrEqualAndroidQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

object StoreUtils {
    /** Opens the store page of [appPackage], in the store app or else in a browser. */
    fun openStoreWithPackage(context: Context, appPackage: String) {
        // NEW_TASK lets a non-activity context start the intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackage"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If no store app handles the market link, the web listing is tried, and when nothing
            // opens either one the call does nothing.
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$appPackage")
            try {
                context.startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }
}

/** Navigates with the navigation graph this fragment belongs to. */
fun Fragment.go(directions: NavDirections) {
    // Uses the nearest NavController, which is a nested host's controller when the fragment sits
    // in one.
    findNavController().navigate(directions)
}

/** Navigates with the activity's graph, e.g. to its sheets, from any nested fragment. */
fun Fragment.goByActivity(directions: NavDirections) {
    Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(directions)
}

/**
 * Both functions compile to a static goByActivity(Fragment, NavDirections), so the JVM name keeps
 * their signatures apart.
 */
@JvmName("goByActivityOf")
fun goByActivity(fragment: Fragment, directions: NavDirections) = fragment.goByActivity(directions)
