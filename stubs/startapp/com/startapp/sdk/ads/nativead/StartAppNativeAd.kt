// Stand-in for the StartApp ad SDK (ad service stand-in): loading gives one placeholder native
// ad once the SDK stand-in has been initialised, and fails before that.
package com.startapp.sdk.ads.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

class StartAppNativeAd(private val context: Context) : Ad() {
    var preferences: NativeAdPreferences = NativeAdPreferences()
    var nativeAds: List<NativeAdDetails>? = null
        private set

    fun loadAd(listener: AdEventListener) {
        val ready = StartAppSDK.appId != null
        if (ready) {
            val bmp = if (preferences.autoBitmapDownload)
                Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0xFF, 0xA0, 0x00)) }
            else null
            nativeAds = listOf(NativeAdDetails("Sponsored", "A placeholder ad", bmp))
        }
        Handler(Looper.getMainLooper()).post {
            if (ready) listener.onReceiveAd(this) else listener.onFailedToReceiveAd(this)
        }
    }
}
