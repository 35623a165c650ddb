/*
 * Runs when the consent form closes. It reads consentInformation, which MainActivity must have set
 * before the form can open.
 */
package com.ixremex.app.videodownloader

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener

class ConsentDismissedListener(private val activity: MainActivity) : OnConsentFormDismissedListener {

    override fun onConsentFormDismissed() {
        // The ads SDK is started only when consent information allows ad requests.
        if (activity.consentInformation.canRequestAds()) {
            activity.initializeMobileAdsSdk()
        }
    }
}
