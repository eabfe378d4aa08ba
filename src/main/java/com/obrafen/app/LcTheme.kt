package com.obrafen.app

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** App-wide theme mode. Observable so screens recompose live. If a `lc.theme`
 *  system property is set it overrides the saved pref. */
object LcTheme {
    /**
     * The system property, when numeric, takes precedence; otherwise mode starts at 0.
     */
    private var modeState = mutableIntStateOf(System.getProperty("lc.theme")?.toIntOrNull() ?: 0)
    var mode: Int
        get() = modeState.intValue
        private set(v) { modeState.intValue = v }

    /** Always true. */
    val dark: Boolean get() = true
    // live OS dark state
    private var systemDarkState = mutableStateOf(true)
    var systemDark: Boolean
        get() = systemDarkState.value
        set(v) { systemDarkState.value = v }

    fun load(ctx: Context) {
        val sp = System.getProperty("lc.theme")
        // The saved pref is read only when the property is absent. Any read failure falls back to
        // 0.
        if (sp == null) mode = try { ctx.getSharedPreferences("lc_theme", Context.MODE_PRIVATE).getInt("mode", 0) } catch (_: Throwable) { 0 }
        // Any night mode other than NO, including undefined, counts as dark.
        systemDark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO
    }

    /**
     * The pref is still written when the property overrides mode. apply() stores it
     * asynchronously.
     */
    fun set(ctx: Context, m: Int) {
        mode = m
        try { ctx.getSharedPreferences("lc_theme", Context.MODE_PRIVATE).edit().putInt("mode", m).apply() } catch (_: Throwable) {}
    }
}
