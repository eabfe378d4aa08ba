// Stand-in for the StartApp ad SDK's banner (ad service stand-in): a plain placeholder strip
// that reads "Ad".
package com.startapp.sdk.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class Banner(context: Context) : TextView(context) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32))
        setTextColor(Color.WHITE)
        minHeight = (50 * resources.displayMetrics.density).toInt()
    }
}
