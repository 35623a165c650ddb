/*
 * Spaces the rows of a vertical list.
 */
package com.ixremex.app.videodownloader.ui.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

/**
 * Vertical space between the rows of a list, and above the first one.
 */
class TubeVerticalItemDecoration : RecyclerView.ItemDecoration() {
    private val space = SizeUtils.dp2px(8f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The first row gets 8dp above and below, and every other row only 8dp below, so rows sit
        // 8dp apart with no doubled gap.
        outRect.set(0, if (parent.getChildAdapterPosition(view) == 0) space else 0, 0, space)
    }
}
