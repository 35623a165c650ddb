package com.ixremex.app.videodownloader

import android.view.View

import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.ixremex.app.videodownloader.databinding.ActivityMainBinding
import com.ixremex.downloader.app.videodownloader.R

import kotlin.jvm.internal.Lambda

class MainActivitySpecialInlinedViewBindingActivity1 : Lambda<ActivityMainBinding>(1), Function1<ComponentActivity, ActivityMainBinding> {
    private val viewBindingRootId: Int = R.id.container

    override fun invoke(activity: ComponentActivity): ActivityMainBinding {
        // Throws if no view with id container exists; the cast then requires a ConstraintLayout.
        val view = ActivityCompat.requireViewById<View>(activity, viewBindingRootId)
        val layout = view as ConstraintLayout
        return ActivityMainBinding(layout)
    }
}
