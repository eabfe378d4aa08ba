/*
 * Builds the item content for a lazy wallpaper grid, where each cell draws a thumbnail card with a
 * favourite button and asks for more items near the end of the list. The cells read the view
 * model's items and favourite ids, and on a card tap they write the view model's open selection.
 */
package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The stagger values come from the index: index 7 gives appearUp 7 % 6 * 50 = 50 and shimmerOnce 7
 * % 3 * 200 + 300 = 500. A card tap sets open only when secret(0, idx) returns false.
 */
internal fun wallpaperCell(
    vm: WallpapersViewModel,
    secret: (tap: Int, index: Int) -> Boolean,
    signedIn: Boolean,
    onNeedSignIn: () -> Unit
): @Composable LazyGridItemScope.(Int, Wallpaper) -> Unit = { idx, w ->
    // Request more items once the cell is within the last 6 of the list
    if (idx >= vm.items.size - 6) LaunchedEffect(vm.items.size) { vm.loadMore() }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .appearUp(idx % 6 * 50, 14f)
            .clip(RoundedCornerShape(16.dp))
            .background(Lc.raised)
            .lcClickable(scale = 0.97f) { if (!secret(0, idx)) vm.open = w }
            .shimmerOnce(idx % 3 * 200 + 300)
    ) {
        MemImage(w.thumbUrl, 500, Modifier.fillMaxSize())
        // This one check sets the icon, the tint and the pulse key, which is null when the
        // wallpaper is not a favourite.
        val isFav = w.id in vm.favIds
        // The heart's handler calls secret(1, idx) and ignores its result, then toggles the
        // favourite only when signed in.
        GlassCircle(
            if (isFav) LcIcons.heartFilled else LcIcons.heart,
            { secret(1, idx); if (signedIn) vm.toggleFavourite(w) else onNeedSignIn() },
            Modifier.align(Alignment.BottomEnd).padding(8.dp),
            tint = if (isFav) Lc.pink else Color.White,
            pulseKey = if (isFav) w.id else null
        )
    }
}
