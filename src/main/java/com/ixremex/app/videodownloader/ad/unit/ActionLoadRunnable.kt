/*
 * Defers an ad load so it can run later from a queue: kind 0 drives a NativeAdProvider, kind 1 an
 * InterstitialAdProvider, and any other value an OpenAppAdProvider. The native and interstitial
 * branches call the provider's own load(). The open-app branch does its connectivity and duplicate
 * checks itself and then starts the request inline.
 */
package com.ixremex.app.videodownloader.ad.unit

import com.blankj.utilcode.util.NetworkUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ixremex.app.videodownloader.ad.AdLoading
import com.ixremex.app.videodownloader.ad.AdWaitingNetwork
import com.ixremex.app.videodownloader.ad.unit.OpenAppAdProvider.OpenAppAdLoadCallback

/**
 * owner must be the provider type that matches kind, because each branch casts it unchecked and a
 * mismatch throws ClassCastException.
 */
class ActionLoadRunnable(private val kind: Int, private val owner: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (owner as NativeAdProvider).let {
                    // The queued flag is cleared before loading, so it is already false even when
                    // load() returns early.
                    it.isEnqueuedLoadAction = false
                    it.load()
                }
            }
            1 -> {
                (owner as InterstitialAdProvider).let {
                    it.isEnqueuedLoadAction = false
                    it.load()
                }
            }
            else -> {
                (owner as OpenAppAdProvider).let {
                    it.isEnqueuedLoadAction = false

                    // When offline, the open-app provider only moves to AdWaitingNetwork and sends
                    // no request.
                    if (!NetworkUtils.isConnected()) {
                        it.changeState(AdWaitingNetwork)
                        return
                    }

                    // No second request is sent while one is in flight or while the provider still
                    // reports a valid ad.
                    if (it._state.value is AdLoading || it.isValid()) return

                    val request = AdRequest.Builder().build()
                    val splashLoadCallback = OpenAppAdLoadCallback(it)
                    // The ads SDK must be called on the main thread, so this runnable has to run
                    // on the main looper.
                    AppOpenAd.load(it.activity, it.adUnitId, request, splashLoadCallback)

                    // Posted right after the request starts.
                    it.changeState(AdLoading)
                }
            }
        }
    }
}
