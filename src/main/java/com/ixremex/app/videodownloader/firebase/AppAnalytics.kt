/*
 * Sends a named event with no parameters to Firebase Analytics through the default Firebase app.
 */
package com.ixremex.app.videodownloader.firebase

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/** Logs the app's own analytics events. */
object AppAnalytics {
    fun logEvent(name: String) {
        Firebase.analytics.logEvent(name, null)
    }
}
