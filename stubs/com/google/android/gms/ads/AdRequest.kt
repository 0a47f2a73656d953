// Stand-in for Google Mobile Ads: an ad request (with the network extras the app adds, such as
// npa=1). No ad is ever served for it.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(internal val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = LinkedHashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }

        fun build() = AdRequest(LinkedHashMap(extras))
    }
}
