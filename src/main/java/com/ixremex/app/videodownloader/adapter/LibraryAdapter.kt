/*
 * Binds video, folder and in-house ad rows for the library screen. Item types 0, 5, 1 and 2 map to
 * the video, folder, native ad and in-house ad layouts. Video rows reuse the shared video binding
 * and show artist_url in the info line. Folder rows show the name, a plural-aware video count and
 * a thumbnail, with a default folder drawable passed along. Only the options button is registered
 * for child clicks, and ids are stable through getItemId.
 */
package com.ixremex.app.videodownloader.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixremex.app.videodownloader.ext.inflateInHouseAd
import com.ixremex.app.videodownloader.ext.inflateVideo
import com.ixremex.app.videodownloader.ext.load
import com.ixremex.app.videodownloader.model.Folder
import com.ixremex.app.videodownloader.model.InHouseAdItem
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.downloader.app.videodownloader.R

class LibraryAdapter : BaseMultiItemQuickAdapter<ListItem, BaseViewHolder>() {
    init {
        addItemType(0, R.layout.item_video)
        addItemType(5, R.layout.item_folder)
        addItemType(1, R.layout.item_native_ad)
        addItemType(2, R.layout.item_in_house_ad)
        addChildClickViewIds(R.id.btn_download_options)
        setHasStableIds(true)
    }

    override fun convert(helper: BaseViewHolder, item: ListItem) {
        when (item) {
            is Video -> {
                inflateVideo(helper, item)
                // Set visible on every bind, because item_video is shared with other adapters that
                // hide this line.
                helper.setVisible(R.id.tv_info, true)
                helper.setText(R.id.tv_info, item.artist_url)
            }

            is Folder -> {
                helper.setText(R.id.tv_folder_name, item.name)
                // counter is passed twice: once to choose the plural form and once as the format
                // argument. For example, 1 picks the singular text.
                helper.setText(
                    R.id.tv_folder_counter, helper.itemView.context.resources.getQuantityString(
                        R.plurals.folder_videos, item.counter, item.counter
                    )
                )
                load(
                    helper.getView<ImageView>(R.id.img_folder_thumb),
                    item.thumb,
                    R.drawable.ic_default_folder
                )
            }

            is InHouseAdItem -> {
                inflateInHouseAd(helper, item)
            }
        }
    }

    override fun getItemId(position: Int) = try {
        when (val item = this.getItem(position)) {
            is Video -> item.id.hashCode().toLong()
            is Folder -> item.name.hashCode().toLong() + (item.thumb?.hashCode()?.toLong() ?: 0L)
            is InHouseAdItem -> item.appPackage.hashCode().toLong()
            else -> (Math.random() * Long.MAX_VALUE).toLong()
        }
    } catch (_: Exception) {
        Math.random().toLong()
    }
}
