// Plain stand-in for the Google Mobile Ads SDK internals, not the real SDK.
package com.google.android.gms.ads.internal.client

/** The SDK's client singleton; [zzd] reads flags, and every flag reads false here. */
class zzba private constructor() {
    val zzd = Flags()

    /** Flag store. */
    class Flags {
        fun zza(flag: Any): Any = false
    }

    companion object {
        val zza = zzba()
    }
}

/** An ad request's internal form. */
class zzdx internal constructor()
