/*
 * Saves a wallpaper to the gallery from a coroutine. It then clears the caller's saving flag and
 * shows a toast with the outcome.
 */
package com.obrafen.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class SaveWallpaperAction(
    private val context: Context,
    private val wallpaper: Wallpaper,
    private val saving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val ok = saveToGallery(context, wallpaper)
        // Cleared whether ok is true or false, so the caller's progress state also ends after a
        // failed save.
        saving.value = false
        Toast.makeText(
            context,
            if (ok) "Saved to Pictures/Obrafen" else "Couldn't save (needs Android 10+)",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
