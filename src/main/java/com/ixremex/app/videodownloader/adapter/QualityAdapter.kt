/*
 * Shows the available download qualities as a single-choice list. A tap stores the row position in
 * selectedIndex and rebinds every row. Each bind marks as selected the row whose position equals
 * selectedIndex.
 */
package com.ixremex.app.videodownloader.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixremex.app.videodownloader.model.LinkDetail
import com.ixremex.downloader.app.videodownloader.R

class QualityAdapter :
    BaseQuickAdapter<LinkDetail, BaseViewHolder>(R.layout.item_quality, null) {
    /**
     * -1 means no row is selected, because no list position equals -1.
     */
    var selectedIndex = -1

    init {
        setOnItemClickListener { _, _, position ->
            selectedIndex = position
            // A full rebind is needed so the previously selected row is cleared as well as the new
            // one marked.
            notifyDataSetChanged()
        }
    }

    override fun convert(helper: BaseViewHolder, item: LinkDetail) {
        helper.setText(R.id.tv_quality, item.quality)
        // A null or empty size both show the "--:--" placeholder.
        helper.setText(R.id.tv_size, item.size?.ifEmpty { "--:--" } ?: "--:--")
        // The position is found by looking the item up in the adapter data, not taken from the
        // view holder.
        val isSelected = selectedIndex == getItemPosition(item)
        helper.getView<TextView>(R.id.tv_quality).isSelected = isSelected
        helper.getView<TextView>(R.id.tv_size).isSelected = isSelected
        helper.itemView.isSelected = isSelected
    }
}
