/*
 * Collects small helpers shared across screens: logging shortcuts, a guarded runner, title cleanup
 * for file names, duration text, model-to-player-item conversions, row binders for list adapters,
 * and a small image loader. The loader tags each ImageView with the url it asked for, decodes on a
 * two-thread pool and posts the bitmap back only if the tag still matches. That way recycled rows
 * never show another item's image. The row binders rely on both that loader and millisToText.
 */
package com.ixremex.app.videodownloader.ext

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixremex.app.videodownloader.MainActivity
import com.ixremex.app.videodownloader.model.DownloadAndVideo
import com.ixremex.app.videodownloader.model.InHouseAdItem
import com.ixremex.app.videodownloader.model.Link
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.app.videodownloader.model.VideoAndLink
import com.ixremex.app.videodownloader.util.StoreUtils
import com.ixremex.downloader.app.videodownloader.R
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

private const val DEFAULT_TAG = "Tube"

/**
 * JvmName keeps this receiver form apart from logD(tag, message), since both would compile to
 * logD(String, String) on the JVM.
 */
@JvmName("logDWithTag")
fun String.logD(message: String) {
    Log.d(this, message)
}

fun logD(tag: String, message: String) {
    Log.d(tag, message)
}

fun logD(message: String) {
    Log.d(DEFAULT_TAG, message)
}

/**
 * Logs and swallows any Exception thrown by block; Errors still propagate.
 */
fun runWithTryCatch(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        Log.e(DEFAULT_TAG, "runWithTryCatch", e)
    }
}

/** Drops the characters that are not letters, digits or spaces, e.g. for file names. */
fun String.removeSpecialChars() = replace(Regex("[^\\p{L}\\p{N} ]"), "").trim()

/** 65000 ms as "01:05", 3725000 ms as "1:02:05". */
@Suppress("UNUSED_PARAMETER")
fun millisToText(context: Context, millis: Long): String {
    // Integer division drops the milliseconds: 65999 ms gives 65 s, that is 0 h, 1 m and 5 s.
    val seconds = millis / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    // Locale.US keeps ASCII digits on every device; hours are never zero-padded.
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%02d:%02d", m, s)
}

/**
 * Null when the system provides no DownloadManager.
 */
fun Context.downloadManager(): DownloadManager? = getSystemService(DownloadManager::class.java)

/**
 * Null when the fragment is detached or hosted by a different activity.
 */
fun Fragment.mainActivity(): MainActivity? = activity as? MainActivity

/**
 * Only STATE_EXPANDED counts as open; collapsed, half-expanded, dragging and settling all read as
 * closed. JvmName keeps the getter from clashing with the isOpen() function below.
 */
val BottomSheetBehavior<*>.isOpen: Boolean @JvmName("isOpenState") get() = state == BottomSheetBehavior.STATE_EXPANDED

fun BottomSheetBehavior<*>.isOpen(): Boolean = isOpen

/** An offline video plays its own content or file uri rather than the service's streams. */
val VideoAndLink.isOffline: Boolean get() = !video.url.startsWith("http")

/**
 * Only the url decides the type: an http(s) url gives TYPE_ONLINE and anything else TYPE_OFFLINE,
 * with empty link lists and a blank quality.
 */
fun Video.toPlayerItem() = PlayerItem(
    VideoAndLink(this, Link(emptyList(), emptyList(), null)),
    "",
    if (url.startsWith("http")) PlayerItem.TYPE_ONLINE else PlayerItem.TYPE_OFFLINE
)

/** A finished download plays its file at the quality it was downloaded in. */
fun DownloadAndVideo.toPlayerItem() = PlayerItem(
    VideoAndLink(video.copy(url = download.file_uri?.toString() ?: video.url), Link(emptyList(), emptyList(), null)),
    download.quality,
    PlayerItem.TYPE_OFFLINE
)

/**
 * Expects the row layout to contain tv_title, tv_artist, tv_duration and img_thumb.
 */
fun inflateVideo(helper: BaseViewHolder, video: Video) {
    helper.setText(R.id.tv_title, video.title)
    helper.setText(R.id.tv_artist, video.artist)
    helper.setText(R.id.tv_duration, millisToText(helper.itemView.context, video.duration))
    load(helper.getView(R.id.img_thumb), video.thumb, R.drawable.ic_default_video_thumb)
}

/** Binds an in-house ad row; tapping it opens the advertised app's store page. */
fun inflateInHouseAd(helper: BaseViewHolder, item: InHouseAdItem) {
    helper.setText(R.id.tv_title, item.title)
    helper.setText(R.id.tv_desc, item.desc)
    load(helper.getView(R.id.img_icon), item.icon, R.drawable.ic_default_video_thumb)
    // The listener is replaced on every bind, so a recycled row always opens the current item's
    // package.
    helper.itemView.setOnClickListener {
        StoreUtils.openStoreWithPackage(it.context, item.appPackage)
    }
}

/**
 * At most two images load at once, and further requests wait in the pool's queue; the threads live
 * for the whole process.
 */
private val imageExecutor = Executors.newFixedThreadPool(2)
/**
 * Delivers decoded bitmaps to the main thread, where the ImageView may be touched.
 */
private val mainHandler = Handler(Looper.getMainLooper())

@JvmName("loadInto")
fun ImageView.load(url: String?, placeholder: Int) = load(this, url, placeholder)

/**
 * Shows [placeholder], then the image at [url] (http(s), or a content/file uri of a video whose
 * thumbnail is read) once it is read off the main thread, unless the view was rebound meanwhile.
 */
fun load(imageView: ImageView, url: String?, placeholder: Int) {
    // The placeholder appears at once and also covers a recycled row's old image until the new one
    // arrives.
    imageView.setImageResource(placeholder)
    // The tag is the request key: a later load on the same view replaces it, and the check below
    // then drops the stale result.
    imageView.tag = url
    // Null or blank urls keep the placeholder, but the tag still changes, which also voids the
    // view's earlier request.
    if (url.isNullOrBlank()) return
    // The application context keeps the queued task from holding the activity's context; only the
    // view itself is held.
    val context = imageView.context.applicationContext
    imageExecutor.execute {
        val bitmap: Bitmap? = try {
            if (url.startsWith("http")) {
                // An http(s) image is read in full and decoded unscaled; decodeStream returns null
                // for undecodable data.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } else {
                // Any other url is parsed as a content or file uri, and the system builds a
                // 320x180 thumbnail; ContentResolver offers loadThumbnail from API 29.
                context.contentResolver.loadThumbnail(Uri.parse(url), Size(320, 180), null)
            }
        } catch (e: Exception) {
            // Any failure leaves the placeholder showing.
            null
        }
        if (bitmap != null) mainHandler.post {
            // Compares against the captured url, so a view rebound in the meantime keeps its newer
            // image.
            if (imageView.tag == url) imageView.setImageBitmap(bitmap)
        }
    }
}
