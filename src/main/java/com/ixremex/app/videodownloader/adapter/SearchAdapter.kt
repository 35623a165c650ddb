/*
 * Binds search results as video and in-house ad rows. Item types 0, 1 and 2 map to the video,
 * native ad and in-house ad layouts. LoadMoreModule adds paging support to the list. Video rows
 * reuse the shared video binding but hide the redownload button, progress view and info line,
 * which only the download screens use. Ids are stable through getItemId.
 */
package com.ixremex.app.videodownloader.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixremex.app.videodownloader.ext.inflateInHouseAd
import com.ixremex.app.videodownloader.ext.inflateVideo
import com.ixremex.app.videodownloader.model.InHouseAdItem
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.downloader.app.videodownloader.R

class SearchAdapter :
	BaseMultiItemQuickAdapter<ListItem, BaseViewHolder>(), LoadMoreModule {
	init {
		addItemType(0, R.layout.item_video)
		addItemType(1, R.layout.item_native_ad)
		addItemType(2, R.layout.item_in_house_ad)
		addChildClickViewIds(R.id.btn_download_options, R.id.download_progress)
		setHasStableIds(true)
	}

	override fun convert(helper: BaseViewHolder, item: ListItem) {
		when (item) {
			is Video -> {
				inflateVideo(helper, item)
				// These views are hidden on every bind, because item_video is shared with the
				// download lists that show them.
				helper.setVisible(R.id.btn_redownload, false)
				helper.setVisible(R.id.download_progress, false)
				helper.setVisible(R.id.tv_info, false)
			}

			is InHouseAdItem -> {
				inflateInHouseAd(helper, item)
			}
		}
	}

	override fun getItemId(position: Int) = try {
		when (val item = this.getItem(position)) {
			is Video -> item.id.hashCode().toLong()
			is InHouseAdItem -> item.appPackage.hashCode().toLong()
			else -> (Math.random() * Long.MAX_VALUE).toLong()
		}
	} catch (_: Exception) {
		Math.random().toLong()
	}
}
