/*
 * Runs the consent flow before any ad loads. onCreate fetches consent info and asks the platform
 * to show a form if one is needed. It also starts ads at once when earlier consent already allows
 * them. ConsentDismissedListener may call initializeMobileAdsSdk a second time after the form
 * closes, and the flag turns that call into a no-op. Once ads start, all three ad slots move to
 * AdMustEnqueue so that their loads get scheduled.
 */
package com.ixremex.app.videodownloader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.ixremex.app.videodownloader.ad.AdManagerImpl
import com.ixremex.app.videodownloader.ad.AdMustEnqueue
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/**
 * The app's only screen host: the activity navigation graph (home, quality, exit and rate sheets).
 * Ads start once consent allows them.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(R.layout.activity_main) {

    @Inject
    lateinit var adManager: AdManagerImpl

    /**
     * Set first in onCreate; ConsentDismissedListener reads it, so nothing may read it earlier.
     */
    lateinit var consentInformation: ConsentInformation

    /**
     * Atomic, so the onCreate path and the form-dismissed path cannot both start the SDK.
     */
    private val isMobileAdsInitialized = AtomicBoolean(false)

    /**
     * Resolved on first access through ActivityMainBinder, so use it only after super.onCreate has
     * set the layout.
     */
    val binding by viewBinding(ActivityMainBinder())

    val restoreDatabaseViewModel by ViewModelLazy(
        RestoreDatabaseViewModel::class,
        ActivityViewModelStoreProducer(this),
        ActivityViewModelFactoryProducer(this),
        ActivityCreationExtrasProducer(this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this,
            ConsentRequestParameters.Builder().build(),
            { UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, ConsentDismissedListener(this)) },
            { }
        )
        // Consent given in an earlier session lets ads start without waiting for the update.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk()
        }
    }

    /** Starts the ads SDK once, then lets the state manager schedule the first loads. */
    fun initializeMobileAdsSdk() {
        // getAndSet returns the old value: the first call sees false and goes on, and every later
        // call sees true and returns.
        if (isMobileAdsInitialized.getAndSet(true)) return
        MobileAds.initialize(this)
        adManager.searchAd.changeState(AdMustEnqueue)
        adManager.userSessionAd.changeState(AdMustEnqueue)
        adManager.returnAppAd.changeState(AdMustEnqueue)
    }

    /** Shows the user-session interstitial when one is ready and nothing is playing. */
    fun tryShowInterstitialAd() = adManager.userSessionAd.show()
}
