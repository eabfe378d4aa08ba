/*
 * Saves a wallpaper through saveToGallery, then clears the saving flag and shows a short toast
 * reporting whether the save worked.
 */
package com.obrafen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun saveAndNotify(ctx: Context, w: Wallpaper, saving: MutableState<Boolean>) {
    val saved = saveToGallery(ctx, w)
    saving.value = false
    Toast.makeText(
        ctx,
        if (saved) "Saved to Pictures/Obrafen" else "Couldn't save (needs Android 10+)",
        Toast.LENGTH_SHORT
    ).show()
}
