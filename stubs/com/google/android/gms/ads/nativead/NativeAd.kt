// Stand-in for Google Mobile Ads: a native ad (never delivered, as no ad ever fills).
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.MediaContent

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val mediaContent: MediaContent?

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
