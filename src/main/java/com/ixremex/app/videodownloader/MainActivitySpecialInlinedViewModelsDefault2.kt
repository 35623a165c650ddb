package com.ixremex.app.videodownloader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

import kotlin.jvm.internal.Lambda

class MainActivitySpecialInlinedViewModelsDefault2(private val activity: ComponentActivity) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // ViewModels are kept in this activity's store and share its lifetime.
        return activity.viewModelStore
    }
}
