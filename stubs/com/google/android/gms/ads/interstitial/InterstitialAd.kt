/*
 * Stand-in for the Google Mobile Ads SDK's interstitial ad, which is an ad service and is not
 * rebuilt: load hands back a blank ad through a callback posted to the main thread, no network.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class InterstitialAd {

    /** Shows the blank ad as a full-screen dialog. */
    fun show(activity: Activity) {
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Never calls onAdFailedToLoad, unlike the real SDK.
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
