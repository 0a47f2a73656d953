// Stand-in for Google Mobile Ads: a native ad loader. As with no network, no ad ever fills, so
// the native-ad listener is never called.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor() {

    /** Sends the request; nothing comes back. */
    fun loadAd(request: AdRequest) {}

    class Builder(context: Context, adUnitId: String) {
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = this

        fun build() = AdLoader()
    }
}
