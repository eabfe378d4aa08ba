// Stand-in for the StartApp ad SDK (ad service stand-in): native ad options.
package com.startapp.sdk.ads.nativead

class NativeAdPreferences {
    var autoBitmapDownload = false
        private set
    fun setAutoBitmapDownload(on: Boolean) = apply { autoBitmapDownload = on }
}
