package com.ixremex.app.videodownloader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import kotlin.jvm.internal.Lambda

class MainActivitySpecialInlinedViewModelsDefault1(private val activity: ComponentActivity) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // ViewModels are built with the activity's own default factory.
        return activity.defaultViewModelProviderFactory
    }
}
