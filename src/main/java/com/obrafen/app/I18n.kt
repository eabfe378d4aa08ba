package com.obrafen.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

// Minimal Android localization. English strings pass through untranslated; the other listed locales map
// English → localized. Keys are the English source strings; anything missing falls back to English. Observable
// current code so the whole UI (which reads I18n.tr(...)) recomposes when the language changes. Persisted across launches.
object I18n {
    val langs = listOf("en" to "English", "es" to "Español", "fr" to "Français", "pt" to "Português", "id" to "Bahasa Indonesia", "hi" to "हिन्दी", "tr" to "Türkçe", "ru" to "Русский")
    var code by mutableStateOf("en"); private set
    private var dict: Map<String, String> = emptyMap()

    private fun dictOf(c: String): Map<String, String> = when (c) {
        "tr" -> I18nData.tr
        "ru" -> I18nData.ru
        "pt" -> I18nData.pt
        "fr" -> I18nData.fr
        "id" -> I18nData.id
        "es" -> I18nData.es
        "hi" -> I18nData.hi
        else -> emptyMap()
    }

    // Order: persisted override → device language (if we ship it) → English.
    fun init(ctx: Context) {
        val prefs = ctx.getSharedPreferences("lc_lang", Context.MODE_PRIVATE)
        val saved = prefs.getString("code", null)
        // Android reports Indonesian by its legacy code "in"; the list ships it as "id".
        val device = Locale.getDefault().language.let { if (it == "in") "id" else it }
        set(ctx, saved ?: langs.firstOrNull { it.first == device }?.first ?: "en", persist = false)
    }

    fun set(ctx: Context, c: String, persist: Boolean = true) {
        // Unlisted codes become "en": set(ctx, "de") shows English and persists "en".
        val key = if (langs.any { it.first == c }) c else "en"
        // Dict is swapped before code, so recomposition triggered by code reads the new
        // dictionary.
        dict = dictOf(key)
        code = key
        if (persist) ctx.getSharedPreferences("lc_lang", Context.MODE_PRIVATE).edit().putString("code", key).apply()
    }

    // Native name shown in the language picker.
    fun currentName(): String = langs.firstOrNull { it.first == code }?.second ?: "English"

    // Translate an English source string (reading `code` makes the caller composable observe changes).
    fun tr(s: String): String = if (code == "en") s else (dict[s] ?: s)

    // Translate + interpolate {name} placeholders.
    fun t(s: String, vars: Map<String, String>): String {
        var out = tr(s)
        // Translation runs first, so localized strings keep {name}; a value containing another
        // placeholder may be replaced by a later key.
        for ((k, v) in vars) out = out.replace("{$k}", v)
        return out
    }
}
