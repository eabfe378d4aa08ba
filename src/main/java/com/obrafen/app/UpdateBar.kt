/*
 * Draws a thin progress strip: a faint blue track with a fill whose width animates toward the
 * clamped progress. A white highlight sweeps across the fill on a 1.3-second loop. Null progress
 * draws nothing.
 */
package com.obrafen.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** 更新进度条：蓝色底槽 + 流动高光；进度为 null 时不显示。 */
@Composable
fun UpdateBar(f: Float?, modifier: Modifier = Modifier) {
    if (f == null) return
    // Clamping means an input of 1.4 draws a full bar. Each new value eases in over 350 ms.
    val fill by animateFloatAsState(f.coerceIn(0f, 1f), tween(350, easing = LinearOutSlowInEasing), label = "updFill")
    val shine = rememberInfiniteTransition(label = "updShine")
    val sx by shine.animateFloat(0f, 1f, infiniteRepeatable(tween(1300, easing = LinearEasing)), label = "updShineX")
    // The white peak spans 250 px, from -250+2200·sx to 2200·sx. At sx=0 it sits just off the left
    // edge (-250 to 0), and at sx=1 it ends at 2200.
    val shineBrush = Brush.horizontalGradient(listOf(Lc.blue, Color.White.copy(alpha = .85f), Lc.blue),
        -250f + 2200f * sx, 2200f * sx)
    Box(modifier.padding(top = 8.dp).fillMaxWidth().height(5.dp)
        .clip(RoundedCornerShape(2.dp)).background(Lc.blue.copy(alpha = .18f)), contentAlignment = Alignment.TopStart) {
        // The 2% floor keeps a sliver visible at progress 0.
        Box(Modifier.fillMaxWidth(fill.coerceAtLeast(.02f)).fillMaxHeight().background(shineBrush))
    }
}
