/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not rebuilt: the members
 * that the app calls, no network. It serves a blank ad, reporting the load through a callback
 * posted to the main thread.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

class LoadAdError

/** A banner that shows as a plain coloured strip once its blank ad has loaded. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    /**
     * Never fails here, unlike the real SDK.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            setBackgroundColor(0xFFFFC107.toInt())
            adListener?.onAdLoaded()
        }
    }
}
