// Stand-in for Google Mobile Ads: the AdMob adapter class, used only as the key of network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
