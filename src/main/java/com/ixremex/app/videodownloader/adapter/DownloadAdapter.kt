/*
 * Binds download rows, each a DownloadAndVideo, and in-house ad rows into a multi-type
 * RecyclerView list. Item types 0, 1 and 2 map to the video, native ad and in-house ad layouts.
 * For a download row, the numeric download status sets what is visible: the progress ring for
 * statuses 1 and 2, the redownload button only for 4, and the delete icon for 3 and 4 instead of
 * the stop icon. The progress ring, options button and redownload button are registered as child
 * click views, so taps on them reach the host's child click listener.
 */
package com.ixremex.app.videodownloader.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.ixremex.app.videodownloader.ext.inflateInHouseAd
import com.ixremex.app.videodownloader.ext.inflateVideo
import com.ixremex.app.videodownloader.ext.millisToText
import com.ixremex.app.videodownloader.model.DownloadAndVideo
import com.ixremex.app.videodownloader.model.InHouseAdItem
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.downloader.app.videodownloader.R

class DownloadAdapter : BaseMultiItemQuickAdapter<ListItem, BaseViewHolder>() {
    init {
        addItemType(0, R.layout.item_video)
        addItemType(1, R.layout.item_native_ad)
        addItemType(2, R.layout.item_in_house_ad)
        addChildClickViewIds(
            R.id.download_progress,
            R.id.btn_download_options,
            R.id.btn_redownload
        )
        // Stable ids come from the getItemId override below.
        setHasStableIds(true)
    }

    override fun convert(helper: BaseViewHolder, item: ListItem) {
        when (item) {
            is DownloadAndVideo -> {
                inflateVideo(helper, item.video)
                // INVISIBLE rather than GONE, so the ring keeps its space in the row when it is
                // hidden.
                helper.getView<CircularProgressIndicator>(R.id.download_progress).visibility =
                    when (item.download.status) {
                        1, 2 -> View.VISIBLE
                        else -> View.INVISIBLE
                    }
                // Reads back the visibility just set. Max and progress are updated only while the
                // ring is shown.
                if (helper.getView<CircularProgressIndicator>(R.id.download_progress).visibility == View.VISIBLE) {
                    // max and progress are converted with toInt, which truncates values that don't
                    // fit in an Int.
                    helper.getView<CircularProgressIndicator>(R.id.download_progress).max =
                        item.download.max.toInt()
                    helper.getView<CircularProgressIndicator>(R.id.download_progress).progress =
                        item.download.progress.toInt()
                }
                // Every branch sets both buttons, because recycled view holders may still show the
                // state of another row.
                if (item.download.status == 4) {
                    helper.setVisible(R.id.btn_redownload, true)
                    helper.setVisible(R.id.btn_download_options, true)
                } else {
                    helper.setVisible(R.id.btn_redownload, false)
                    helper.setVisible(R.id.btn_download_options, true)
                }
                helper.getView<ImageButton>(R.id.btn_download_options)
                    .setImageResource(
                        when (item.download.status) {
                            // Statuses 3 and 4 get the delete icon. Every other status, including
                            // the in-progress 1 and 2, gets the stop icon.
                            3, 4 -> R.drawable.ic_btn_delete
                            else -> R.drawable.ic_btn_stop_download
                        }
                    )
                val quality =
                    item.download.quality.ifBlank { millisToText(recyclerView.context, item.video.duration) }
                helper.getView<TextView>(R.id.tv_info).text = quality
                helper.getView<TextView>(R.id.tv_info).visibility = View.VISIBLE
                // The info text is marked selected exactly when the progress ring is not visible.
                helper.getView<TextView>(R.id.tv_info).isSelected =
                    helper.getView<CircularProgressIndicator>(R.id.download_progress).visibility != View.VISIBLE
            }

            is InHouseAdItem -> {
                inflateInHouseAd(helper, item)
            }
        }
    }

    override fun getItemId(position: Int) = try {
        when (val item = this.getItem(position)) {
            is DownloadAndVideo -> {
                // The quality hash is added to the id hash, so the same download id in two
                // qualities usually gets two different item ids.
                item.download.id.hashCode().toLong() + item.download.quality.hashCode()
            }

            is InHouseAdItem -> item.appPackage.hashCode().toLong()
            else -> (Math.random() * Long.MAX_VALUE).toLong()
        }
    } catch (_: Exception) {
        Math.random().toLong()
    }
}
