// Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: initialising only
// records the app id and reports ready, so the app's ad code runs and shows plain placeholders.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper

object StartAppSDK {
    @Volatile var appId: String? = null
        private set

    fun initParams(context: Context, appId: String) = InitParams(context, appId)

    class InitParams internal constructor(private val context: Context, private val appId: String) {
        private var returnAds = true
        private var callback: InitCallback? = null
        fun setReturnAdsEnabled(enabled: Boolean) = apply { returnAds = enabled }
        fun setCallback(cb: InitCallback) = apply { callback = cb }
        fun init() {
            StartAppSDK.appId = appId
            val cb = callback ?: return
            Handler(Looper.getMainLooper()).post { cb.onInitialized() }
        }
    }

    fun interface InitCallback { fun onInitialized() }
}
