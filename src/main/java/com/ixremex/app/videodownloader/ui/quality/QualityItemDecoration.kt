/*
 * Pads the rows of the quality list evenly.
 */
package com.ixremex.app.videodownloader.ui.quality

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

/**
 * Space around each row of the quality list.
 */
class QualityItemDecoration : RecyclerView.ItemDecoration() {
    private val space = SizeUtils.dp2px(4f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every side gets 4dp, so neighbouring rows sit 8dp apart and the rows at the edges sit
        // 4dp from the list's edges.
        outRect.set(space, space, space, space)
    }
}
