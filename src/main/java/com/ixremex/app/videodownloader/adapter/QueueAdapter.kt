/*
 * Lists the player queue as draggable video rows. Only type 0, the video layout, is registered,
 * and only PlayerItem is bound. The row whose id matches the media currently held by tubePlayer is
 * highlighted with extra vertical padding and a selected state. The options button shows a close
 * icon. The options button and progress view are registered as child click views for the host's
 * listener.
 */
package com.ixremex.app.videodownloader.adapter

import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixremex.app.videodownloader.ext.inflateVideo
import com.ixremex.app.videodownloader.model.ListItem
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.app.videodownloader.player.TubePlayer
import com.ixremex.downloader.app.videodownloader.R

class QueueAdapter(val tubePlayer: TubePlayer) : BaseMultiItemQuickAdapter<ListItem, BaseViewHolder>(), DraggableModule {
    init {
        addItemType(0, R.layout.item_video)
        addChildClickViewIds(R.id.btn_download_options, R.id.download_progress)
    }

    override fun convert(helper: BaseViewHolder, item: ListItem) {
        when (item) {
            is PlayerItem -> {
                // The drag handle is shown only in this adapter's use of the shared video layout.
                helper.setVisible(R.id.img_drag, true)
                inflateVideo(helper, item.videoAndLink.video)

                // Both branches set padding and selection, because a recycled row that was once
                // the current item must be reset.
                if (item.id == tubePlayer.media.id) {
                    // 16 dp of top and bottom padding, converted to pixels.
                    helper.itemView.setPadding(0, SizeUtils.dp2px(16f), 0, SizeUtils.dp2px(16f))
                    helper.getView<TextView>(R.id.tv_title).isSelected = true
                    helper.itemView.isSelected = true
                } else {
                    helper.itemView.setPadding(0, 0, 0, 0)
                    helper.getView<TextView>(R.id.tv_title).isSelected = false
                    helper.itemView.isSelected = false
                }
                // Reuses the options button slot to show a close icon for queue rows.
                helper.setImageResource(R.id.btn_download_options, R.drawable.ic_btn_close)
            }
        }
    }
}
