/*
 * Draws one wallpaper tile in a lazy grid: a 180 dp rounded, clickable thumbnail with a darkening
 * gradient and a bottom-left caption. Tapping sets the view model's open property to this
 * wallpaper. The Box's children stack in declaration order, so the image is drawn first, the
 * gradient over it and the text on top.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class WallpaperGridItem(
    private val viewModel: WallpapersViewModel,
    private val wallpaper: Wallpaper,
) {
    @Composable
    fun LazyGridItemScope.Item() {
        // Keyed on viewModel and wallpaper, so a recycled tile that now shows another wallpaper
        // opens the right one.
        val openWallpaper = remember(viewModel, wallpaper) { { viewModel.open = wallpaper } }
        // Modifier order matters here: clip comes before the click and shimmer modifiers, so
        // whatever they draw stays inside the 16 dp corners.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .appearUp()
                    .clip(RoundedCornerShape(16.dp))
                    .lcClickable(scale = 0.985f, onClick = openWallpaper)
                    .shimmerOnce(delayMs = 500),
            contentAlignment = Alignment.TopStart,
        ) {
            MemImage(
                url = wallpaper.thumbUrl,
                px = 900,
                modifier = Modifier.fillMaxSize(),
            )
            // The gradient is transparent over the top 40% and ramps to black at about 70% alpha
            // (0xB3 of 0xFF) at the bottom, which keeps the white caption readable.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colorStops =
                                    arrayOf(
                                        0.40f to Color.Transparent,
                                        1.00f to Color(0xB3000000),
                                    ),
                            ),
                        ),
            )
            Text(
                text = "WALLPAPER OF THE DAY",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(14.dp),
            )
        }
    }
}
