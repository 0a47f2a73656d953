/*
 * Runs the settings activity's recycle-bin action after a full-screen ad is dismissed or fails to
 * show, and clears the activity's stored interstitial once the ad appears.
 */
package com.elnoto.petphotodiarywithpetcare

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class RecycleBinAdCallback( val activity:SettingsActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.RecycleBinFunction()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.RecycleBinFunction()
    }

    override fun onAdShowedFullScreenContent() {
        activity.mInterstitialAd = null
    }
}
