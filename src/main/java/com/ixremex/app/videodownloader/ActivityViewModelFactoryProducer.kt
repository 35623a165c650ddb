/*
 * Gives ViewModelLazy the factory for MainActivity's ViewModels, read from the activity only when
 * ViewModelLazy invokes this.
 */
package com.ixremex.app.videodownloader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // ViewModels are built with the activity's own default factory.
        return activity.defaultViewModelProviderFactory
    }
}
