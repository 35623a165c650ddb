// Plain stand-in for the User Messaging Platform (UMP) consent SDK, not the real SDK: no form is ever required.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

/** Consent state; ads may be requested once an info update has succeeded. */
class ConsentInformation internal constructor() {
    private var updated = false

    /**
     * Only true after an update here; the real SDK keeps consent from earlier sessions.
     */
    fun canRequestAds() = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) = post {
        // Always succeeds; onFailure is never called, unlike the real SDK, which can report a
        // failure.
        updated = true
        onSuccess.onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

/** Parameters of a consent info update. */
class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

/** A consent form. */
interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed()
    }
}

/** A consent error. */
class FormError(val errorCode: Int, val message: String)

/** Entry point of the consent SDK. */
object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context) = consentInformation

    /** The form is never required, so the listener is called at once (posted). */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        post { listener.onConsentFormDismissed() }
}
