package com.ixremex.app.videodownloader.databinding

import android.view.View

/**
 * Finds a required child of a bound layout, failing the way generated view bindings do.
 */
internal fun <T : View> View.need(id: Int): T =
    findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
