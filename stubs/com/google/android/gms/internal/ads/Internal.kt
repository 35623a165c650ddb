// Plain stand-in for the Google Mobile Ads SDK internals, not the real SDK.
package com.google.android.gms.internal.ads

import android.content.Context
import android.graphics.drawable.Drawable
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.StandIn
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.internal.client.zzdx
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.Executor

/** One app-open load; [zza] starts it. */
class zzaxr(
    context: Context,
    adUnitId: String,
    request: zzdx,
    orientation: Int,
    private val callback: AppOpenAd.AppOpenAdLoadCallback
) {
    fun zza() = StandIn.load(callback::onAdFailedToLoad) { callback.onAdLoaded(AppOpenAd()) }
}

/** The SDK's flag keys; [zza] loads flag values (none here). */
object zzbdc {
    val zzkt: Any = "app_open_load_off_ui_thread"

    fun zza(context: Context) {}
}

/** A flag group; [zzd] is off. */
object zzbet {
    object zzd {
        fun zze(): Any = false
    }
}

/** The SDK's executors; [zzb] runs on the main thread here. */
object zzcbc {
    val zzb = Executor { StandIn.post(it::run) }
}

/** An image asset whose drawable is [zzb]. */
class zzbsw(val zzb: Drawable?) : NativeAd.Image() {
    override val drawable get() = zzb
}

/** The native ad an AdLoader delivers: plain text, no media, no icon. */
class zzbsx internal constructor(internal val listener: AdListener?) : NativeAd() {
    val zzc: zzbsw? = null
    override val headline = "Test ad"
    override val body = "A plain test ad."
    override val callToAction = "Open"
    override val mediaContent: MediaContent? = null
    override val icon get() = zzc

    override fun destroy() {}
}
