// Stand-in for Google Mobile Ads: errors of loading or showing an ad.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)

/** Why an ad did not load; here always a network error, as on a device without network. */
class LoadAdError internal constructor(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    internal companion object {
        fun network() = LoadAdError(2, "Network error.", "com.google.android.gms.ads")
    }
}
