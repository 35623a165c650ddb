/*
 * Builds MainActivity's ActivityMainBinding from the activity's view tree. The viewBinding
 * delegate calls it on the first access to binding, so the content view must be set by then.
 */
package com.ixremex.app.videodownloader

import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.ixremex.app.videodownloader.databinding.ActivityMainBinding
import com.ixremex.downloader.app.videodownloader.R

class ActivityMainBinder : Function1<ComponentActivity, ActivityMainBinding> {
    private val viewBindingRootId: Int = R.id.container

    override fun invoke(activity: ComponentActivity): ActivityMainBinding {
        // Throws if no view with id container exists, or if that view is not a ConstraintLayout.
        val layout = ActivityCompat.requireViewById<ConstraintLayout>(activity, viewBindingRootId)
        // The binding's constructor then looks up its own children and fails on any missing one.
        return ActivityMainBinding(layout)
    }
}
