package com.obrafen.app

import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun Modifier.lcPadding(spacing: LcSpacing): Modifier = when (spacing) {
    is LcSpacing.All -> this.padding(spacing.dp)
    is LcSpacing.Symmetric -> this.padding(horizontal = spacing.horizontal, vertical = spacing.vertical)
}

@Composable
fun Throb(kind: ThrobKind = ThrobKind.Spinner, sizeOverride: Dp? = null) {
    val t = rememberInfiniteTransition(label = "throb")
    // Linear easing with the default restart mode keeps the speed constant, so there is no visible
    // pause where 360° wraps to 0°.
    val angle by t.animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "s")
    // Pulses between 35% and full opacity and reverses instead of jumping. Only the Line kind uses
    // it.
    val alpha by t.animateFloat(0.35f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "p")
    when (kind) {
        ThrobKind.Spinner -> {
            val s = sizeOverride ?: 18.dp
            // A rotating 180° open arc.
            val accent = Lc.accent
            Canvas(Modifier.size(s).rotate(angle)) {
                // The arc is inset by half the stroke width so the stroke stays inside the canvas.
                // With the 18 dp default and a 2 dp stroke, the arc box is 16 dp, placed at 1 dp.
                val sw = 2.dp.toPx()
                drawArc(
                    color = accent,
                    startAngle = 270f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(sw / 2, sw / 2),
                    size = Size(size.width - sw, size.height - sw),
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
            }
        }
        ThrobKind.Dots -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            repeat(3) { i ->
                val d by rememberInfiniteTransition(label = "d").animateFloat(
                    0.25f, 1f,
                    infiniteRepeatable(keyframes {
                        // Each dot's cycle is 1000 ms: fade up from 0.25 to full over 150 ms, back
                        // to 0.25 by 300 ms, then rest until 1000 ms.
                        durationMillis = 1000
                        0.25f at 0
                        1f at 150
                        0.25f at 300
                        0.25f at 1000
                        // Starts are offset by 120 ms per dot (0, 120, 240 ms), so the peaks
                        // travel left to right.
                        delayMillis = i * 120
                    } as DurationBasedAnimationSpec<Float>), label = "dot")
                Box(Modifier.size(5.dp).clip(CircleShape).background(Lc.fg.copy(alpha = d)))
            }
        }
        ThrobKind.Line -> {
            val s = sizeOverride ?: 72.dp
            Box(Modifier.size(s).clip(CircleShape).background(Lc.accent.copy(alpha = alpha)))
        }
    }
}

@Composable
fun InfoRow(icon: LcIcon, label: String, value: String? = null, color: Color = Lc.fg, chevron: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().panel(RoundedCornerShape(14.dp)).lcClickable(scale = 0.985f, onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SvgIcon(icon, size = 22.dp, tint = if (color == Lc.fg) Lc.fg else color)
        // The weight gives the label all the leftover width, so the value and chevron stay at the
        // right edge and a long label is cut with an ellipsis.
        Text(label, Modifier.weight(1f).padding(horizontal = 14.dp), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (value != null) Text(value, Modifier.padding(end = 8.dp), color = Lc.muted, fontSize = 14.sp)
        if (chevron) SvgIcon(LcIcons.back, modifier = Modifier.graphicsLayerRotate180(), size = 16.dp, tint = Lc.muted)
    }
}

// Turns the "back" icon into a forward chevron.
private fun Modifier.graphicsLayerRotate180(): Modifier = this.then(Modifier.graphicsLayer { rotationZ = 180f })
