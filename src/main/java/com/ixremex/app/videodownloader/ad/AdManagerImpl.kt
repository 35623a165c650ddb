/*
 * Implements AdManager by holding the ad state manager, five ad providers (search, exit,
 * after-splash, user-session and return-app) and an in-house ad, all passed in through the
 * constructor; the class body declares nothing.
 */
package com.ixremex.app.videodownloader.ad

import android.content.Context

import com.ixremex.app.videodownloader.ad.unit.InHouseAd
import com.ixremex.app.videodownloader.ad.unit.InterstitialAdProvider
import com.ixremex.app.videodownloader.ad.unit.NativeAdProvider
import com.ixremex.app.videodownloader.ad.unit.OpenAppAdProvider

class AdManagerImpl(
    private val appContext: Context,
    val adStateManager: AdStateManager,
    val searchAd: NativeAdProvider,
    val exitAd:NativeAdProvider,
    val afterSplashAd: InterstitialAdProvider,
    val userSessionAd: InterstitialAdProvider,
    val returnAppAd: OpenAppAdProvider,
    private val inHouseAd: InHouseAd
) : AdManager{


}
