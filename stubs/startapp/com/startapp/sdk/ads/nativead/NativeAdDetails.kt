// Stand-in for the StartApp ad SDK (ad service stand-in): one native ad, a placeholder with a
// title, a line of text and one solid-colour image.
package com.startapp.sdk.ads.nativead

import android.graphics.Bitmap
import android.view.View

class NativeAdDetails internal constructor(
    val title: String?,
    val description: String?,
    val imageBitmap: Bitmap?,
) {
    var registeredView: View? = null
        private set
    fun registerViewForInteraction(view: View) { registeredView = view }
}
