package com.ixremex.app.videodownloader.ad.unit

import com.blankj.utilcode.util.NetworkUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.zza
import com.google.android.gms.ads.internal.client.zzba
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.ads.zzaxr
import com.google.android.gms.internal.ads.zzbdc
import com.google.android.gms.internal.ads.zzbet
import com.google.android.gms.internal.ads.zzcbc
import com.ixremex.app.videodownloader.ad.AdLoading
import com.ixremex.app.videodownloader.ad.AdWaitingNetwork
import com.ixremex.app.videodownloader.ad.unit.OpenAppAdProvider.OpenAppAdLoadCallback

/**
 * kind selects the owner type: 0 for NativeAdProvider, 1 for InterstitialAdProvider, anything else
 * for OpenAppAdProvider. An owner of the wrong type throws ClassCastException in run().
 */
class ActionLoadRunnable(private val kind: Int, private val owner: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (owner as NativeAdProvider).let {
                    // Cleared before load(), so the flag is reset even when load() returns early.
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

                    // Applies the same guards as the other providers' load(): wait for network,
                    // and skip while a load is running or a valid ad is held.
                    if (!NetworkUtils.isConnected()) {
                        it.changeState(AdWaitingNetwork)
                        return
                    }

                    if (it._state.value is AdLoading || it.isValid()) return

                    val request = AdRequest.Builder().build()
                    val splashLoadCallback = OpenAppAdLoadCallback(it)
                    val activity = it.activity

                    // Load the app open ad, off the main thread when the ad SDK flags allow it
                    Preconditions.checkNotNull(activity, "Context cannot be null.")
                    Preconditions.checkNotNull(it.adUnitId, "adUnitId cannot be null.")
                    // checkMainThread throws when called off the main thread, so this runnable has
                    // to run on the main looper.
                    Preconditions.checkMainThread("#008 Must be called on the main UI thread.")
                    zzbdc.zza(activity)
                    if (zzbet.zzd.zze() as Boolean && zzba.zza.zzd.zza(zzbdc.zzkt) as Boolean) {
                        zzcbc.zzb.execute(zza(activity, it.adUnitId, request, splashLoadCallback))
                    } else {
                        zzaxr(activity, it.adUnitId, request.zza, 3, splashLoadCallback).zza()
                    }

                    // Posted whichever branch started the request.
                    it.changeState(AdLoading)
                }
            }
        }
    }
}
