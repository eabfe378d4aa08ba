/*
 * Renders a Stickers.Sticker in Compose by reading its asset path from the app's assets. Any
 * failure to open or decode the asset leaves an empty, fixed-size area instead of an error, so the
 * surrounding layout keeps its shape.
 */
package com.obrafen.app

import android.os.Build
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Draws a sticker from app assets: on API 28+ through [ImageDecoder], looping
 * animated WebP; below that, a still bitmap. A null sticker shows a text placeholder.
 */
@Composable
fun StickerImage(sticker: Stickers.Sticker?, size: Dp, modifier: Modifier = Modifier) {
    // Returns early after drawing the placeholder, so the code below can rely on a non-null
    // sticker and its asset path.
    if (sticker == null) {
        Box(modifier.size(size), contentAlignment = Alignment.Center) {
            Text("Sticker", color = Lc.muted, fontSize = 12.sp)
        }
        return
    }
    val context = LocalContext.current
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // AndroidView runs its factory only once per slot. Keying on the asset path builds a fresh
        // ImageView when the sticker changes; without it the old drawable would stay on screen.
        key(sticker.asset) {
            AndroidView(
                modifier = modifier.size(size),
                factory = { ctx ->
                    ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        // A missing or undecodable asset becomes null here, and the ImageView is
                        // left blank rather than throwing during composition.
                        val drawable = runCatching {
                            ImageDecoder.decodeDrawable(
                                ImageDecoder.createSource(ctx.assets, sticker.asset),
                            )
                        }.getOrNull()
                        if (drawable != null) {
                            setImageDrawable(drawable)
                            if (drawable is AnimatedImageDrawable) {
                                // An animated drawable does not play by itself. It is set to loop
                                // forever and then started.
                                drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                                drawable.start()
                            }
                        }
                    }
                },
            )
        }
    } else {
        // Keyed on the asset path, so the file is decoded once per sticker rather than on every
        // recomposition.
        val bitmap = remember(sticker.asset) {
            runCatching {
                // The stream is closed by use. decodeStream can return null, which ends in the
                // empty Box below just as an exception does.
                context.assets.open(sticker.asset).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }.getOrNull()
        }
        if (bitmap != null) {
            Image(bitmap = bitmap, contentDescription = null, modifier = modifier.size(size))
        } else {
            Box(modifier.size(size))
        }
    }
}
