/*
 * Supplies the CreationExtras that ViewModelLazy hands to the factory when it builds an activity's
 * ViewModels, as MainActivity uses it.
 */
package com.ixremex.app.videodownloader

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProducer(private val activity: ComponentActivity) : Function0<CreationExtras> {
    /**
     * This field is never set, so invoke always returns the activity's default extras.
     */
    private val extrasProducer: Function0<CreationExtras?>? = null

    override fun invoke(): CreationExtras {
        // Read into a local once, so the null check and the call see the same value.
        val producer = extrasProducer
        // A producer that returns null also falls back to the activity's defaults.
        if (producer != null) {
            val extras = producer.invoke()
            if (extras != null) {
                return extras
            }
        }
        return activity.defaultViewModelCreationExtras
    }
}
