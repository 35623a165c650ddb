/*
 * Gates every drag entry point of the bottom sheet on swipeEnabled, passing the call to
 * BottomSheetBehavior only while it is true.
 */
package com.ixremex.app.videodownloader.ui.playing

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A [BottomSheetBehavior] whose dragging can be switched off: while [swipeEnabled] is false the
 * sheet takes no touch and no nested scroll (the player's fullscreen mode). Set from XML through
 * `app:layout_behavior`.
 */
class TubeLockableSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs) {
    /**
     * Can change at any time; the next touch or nested scroll sees the new value.
     */
    var swipeEnabled = true

    /**
     * Returning false leaves touches to the sheet's children instead of dragging the sheet.
     */
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent) =
        swipeEnabled && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent) =
        swipeEnabled && super.onTouchEvent(parent, child, event)

    /**
     * Refusing the start keeps scrolling children from dragging the sheet.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int
    ) = swipeEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int
    ) {
        // Checked again in case a nested scroll began before dragging was switched off.
        if (swipeEnabled) super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
    }

    /**
     * Returning false leaves the fling to the scrolling child instead of the sheet.
     */
    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout, child: V, target: View, velocityX: Float, velocityY: Float
    ) = swipeEnabled && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
}
