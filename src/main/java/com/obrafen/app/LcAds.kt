package com.obrafen.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.startapp.sdk.adsbase.StartAppSDK

/** StartApp ads SDK bootstrap. */
object LcAds {
    // StartApp app id + test flag.
    const val APP_ID = "YOUR_STARTAPP_APP_ID"
    const val TEST = false

    @Volatile private var started = false

    // observable ready flag, set once the SDK has initialised
    private var readyState = mutableStateOf(false)
    var ready: Boolean
        get() = readyState.value
        private set(v) { readyState.value = v }

    /**
     * A second call returns at once because started is set before init, so init runs only once.
     */
    fun start(ctx: Context) {
        if (started) return
        started = true
        // The application context keeps the SDK from holding on to an Activity.
        StartAppSDK.initParams(ctx.applicationContext, APP_ID)
            .setReturnAdsEnabled(false)
            .setCallback { ready = true }
            .init()
    }
}
