/*
 * Gives ViewModelLazy the store in which MainActivity's ViewModels are found or created, read only
 * when invoked.
 */
package com.ixremex.app.videodownloader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // ViewModels are kept in this activity's store and share its lifetime.
        return activity.viewModelStore
    }
}
