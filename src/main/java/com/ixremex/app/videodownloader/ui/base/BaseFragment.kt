/*
 * Lets subclasses build their views in a single-argument onViewCreated(view), which runs after the
 * framework's own onViewCreated, for both fragments and dialog fragments.
 */
package com.ixremex.app.videodownloader.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * A fragment whose content is [layout]; subclasses set up their view in [onViewCreated] with the
 * view alone.
 */
abstract class BaseFragment(@LayoutRes layout: Int) : Fragment(layout) {
    /**
     * Marked final so that subclasses cannot skip the super call or the hand-off to
     * onViewCreated(view).
     */
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
    }

    abstract fun onViewCreated(view: View)
}

/** The dialog counterpart of [BaseFragment]. */
abstract class BaseDialogFragment(@LayoutRes layout: Int) : DialogFragment(layout) {
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
    }

    abstract fun onViewCreated(view: View)
}
