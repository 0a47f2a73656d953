// Stand-in for Google Mobile Ads: the layout container of a native ad, a plain FrameLayout that
// can be inflated from layouts and keeps the asset views and the ad set on it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var mediaView: MediaView? = null

    /** Settable as a property or through setNativeAd(). */
    var nativeAd: NativeAd? = null
        @JvmName("assignNativeAd") set

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}

/** Shows a native ad's media; a plain FrameLayout here. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /** Settable as a property or through setMediaContent(). */
    var mediaContent: MediaContent? = null
        @JvmName("assignMediaContent") set

    fun setMediaContent(content: MediaContent?) {
        mediaContent = content
    }
}
