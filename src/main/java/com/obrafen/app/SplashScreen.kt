/*
 * Draws an animated splash on a single Compose Canvas, driven by a seconds clock `t` that runs
 * from 0 up to HOLD. Overlapping time windows, measured with `seg`, stage a background glow, dust,
 * a central glow, inward drops, a swirl, the logo and the "obrafen" wordmark. Exit needs three
 * things together: `finished`, the smoothed progress value at or above 0.995, and the clock at
 * HOLD. Exit then plays three expanding rings and calls `onFinished`. With `reduceMotion`, the
 * clock starts at HOLD so every phase shows its final state, and a 200 ms delay replaces the
 * rings.
 */
package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// ══════════════════════════════════════════════════════════════════════════
//  커스텀 스플래시
//
//  6색 로고 팔레트
// ══════════════════════════════════════════════════════════════════════════
private const val HOLD = 2.4f
/**
 * Length of the exit-ring animation; `ring` animates up to this value, so `ringU` reaches exactly
 * 1.
 */
private const val RING_SECONDS = 0.7f
private const val SHOW_PROGRESS = false

/**
 * Six stroke colours for `drawLogo`; stroke i fades from COL[i] to COL[(i + 2) % 6].
 */
internal val COL = listOf(
    Color(0xFFFFFFFF), Color(0xFF2F8BFF), Color(0xFFBFE0FF),
    Color(0xFF1A5CFF), Color(0xFFFFFFFF), Color(0xFF7CC4FF),
)

private val BG = Color(0xFF0A0A0A)
private val FG = Color(0xFFF4F1FF)
private val BLUE = Color(0xFF2F8BFF)

private fun clamp(v: Float, a: Float = 0f, b: Float = 1f) = min(b, max(a, v))
/**
 * Progress of t through the window [a, b], clamped to 0..1; e.g. seg(1.0, 0.7, 1.6) = 0.3 / 0.9 ≈
 * 0.33.
 */
private fun seg(t: Float, a: Float, b: Float) = clamp((t - a) / (b - a))
/**
 * Cubic ease-out: eOut(0.5) = 1 - 0.125 = 0.875.
 */
private fun eOut(x: Float) = 1f - (1f - x).pow(3)
/**
 * Ease with overshoot: eBack(0) = 0 and eBack(1) = 1, but eBack(0.8) ≈ 1.046, so the logo briefly
 * grows past full size.
 */
private fun eBack(x: Float): Float {
    val c = 1.7f; val p = x - 1f
    return 1f + (c + 1f) * p.pow(3) + c * p.pow(2)
}
private fun eIn(x: Float) = x * x * x

@Composable
fun SplashScreen(
    progress: Float, label: String, finished: Boolean,
    reduceMotion: Boolean, onFinished: () -> Unit,
) {
    // 웨이트 600 고정, variation 명시.
    val family = remember {
        FontFamily(
            Font(R.font.quicksand, FontWeight.SemiBold,
                variationSettings = FontVariation.Settings(FontVariation.weight(600)))
        )
    }
    val measurer = rememberTextMeasurer()
    val d = remember { SplashData() }

    // With reduceMotion, the clock starts at HOLD, so the frame loop below never runs.
    val t = remember { mutableFloatStateOf(if (reduceMotion) HOLD else 0f) }
    LaunchedEffect(reduceMotion) {
        if (reduceMotion) return@LaunchedEffect
        // The first frame's timestamp is the origin, so the clock reads 0 on the first drawn
        // frame; min caps it at HOLD and ends the loop.
        val t0 = withFrameNanos { it }
        while (t.floatValue < HOLD) withFrameNanos { now -> t.floatValue = min(HOLD, (now - t0) / 1e9f) }
    }

    // The smoothed progress is not drawn; it only gates `ready`.
    val bar = animateFloatAsState(progress.coerceIn(0f, 1f),
        tween(500, easing = FastOutSlowInEasing), label = "bar")

    val ring = remember { mutableFloatStateOf(0f) }
    val ready = finished && bar.value >= 0.995f && t.floatValue >= HOLD
    // If `ready` turns false again, the key change cancels this effect, and `onFinished` is not
    // called from it.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        if (reduceMotion) { delay(200) }
        else Animatable(0f).animateTo(RING_SECONDS, tween((RING_SECONDS * 1000).toInt(), easing = LinearEasing)) {
            ring.floatValue = value
        }
        onFinished()
    }

    Canvas(Modifier.fillMaxSize()) {
        val W = size.width; val H = size.height
        // Layout unit: on 1080×2400, s = min(1080, 1920) = 1080, so R = 162.
        val s = min(W, H * 0.80f)
        val cx = W / 2f; val cy = H * 0.42f; val R = s * 0.15f
        // 링 진행도 (0..1), 모션 축소 시 링 없음
        val ringU = if (reduceMotion) 0f else ring.floatValue / RING_SECONDS

        drawRect(BG)
        // Glow alpha rises from 0.1 to 0.32 between 0.7 s and 1.6 s.
        drawRect(Brush.radialGradient(
            listOf(BLUE.copy(alpha = 0.1f + 0.22f * seg(t.floatValue, 0.7f, 1.6f)), BLUE.copy(alpha = 0f)),
            Offset(cx, cy), s * 0.9f
        ))

        val time = t.floatValue
        // `p.z` is both the square's pixel size and its twinkle rate; alpha swings 0.12 ± 0.1.
        d.dust.forEach { p ->
            val a = 0.12f + 0.1f * sin(time * p.z + p.p)
            drawRect(Color.White, Offset(p.x * W, p.y * H), Size(p.z, p.z),
                a.coerceIn(0f, 1f))
        }

        // The radius is 4R at t = 0, 5R at 0.7 s and 1.8R after 1.3 s; alpha is 0.25, then 0.75,
        // then 0.15.
        val rise = seg(time, 0.1f, 0.7f); val fade = 1f - seg(time, 0.7f, 1.3f)
        val g = ((0.25f + 0.5f * rise) * min(1f, fade + 0.2f)).coerceIn(0f, 1f)
        drawCircle(Brush.radialGradient(
            listOf(Color(0.6666667f, 0.8235294f, 1f, g), Color(1f, 1f, 1f, 0f)),
            Offset(cx, cy), R * (2f * (0.4f + 0.5f * rise + 1.6f * fade))
        ), R * (2f * (0.4f + 0.5f * rise + 1.6f * fade)), Offset(cx, cy), blendMode = BlendMode.Plus)

        // Each drop starts a radius `diag` from the centre and eases in. It is drawn only while dp
        // is strictly between 0 and 1, which is the first 0.7 × duration seconds. The head sits at
        // r0, and the tail reaches farther out to r1, fading to transparent. The tail shrinks from
        // 12% of diag + 20 px down to 20 px.
        val diag = hypot(W, H) * 0.6f
        d.drops.forEach { dr ->
            val dp = seg(time, 0f, dr.duration * 0.7f)
            if (dp <= 0f || dp >= 1f) return@forEach
            val r0 = diag * (1f - eIn(dp)); val len = diag * 0.12f * (1f - dp) + 20f
            val r1 = r0 + len
            val tx0 = cos(dr.angle) * r0 + cx; val ty0 = sin(dr.angle) * r0 + cy
            val tx1 = cos(dr.angle) * r1 + cx; val ty1 = sin(dr.angle) * r1 + cy
            drawLine(Brush.linearGradient(listOf(dr.color.copy(alpha = 0f), dr.color), Offset(tx1, ty1), Offset(tx0, ty0)),
                Offset(tx1, ty1), Offset(tx0, ty0), strokeWidth = s * 0.014f * dr.width, cap = StrokeCap.Round,
                blendMode = BlendMode.Plus)
            drawCircle(dr.color, radius = s * 0.011f * dr.width, Offset(tx0, ty0), blendMode = BlendMode.Plus)
        }

        // Swirl runs from 0.7 s to 1.9 s. Each particle's delay postpones its own 0..1 progress q.
        // The radius and alpha follow half-sine arcs, so a particle flares out and returns to the
        // centre, invisible at both ends.
        val sw = seg(time, 0.7f, 1.9f)
        if (sw > 0f && sw < 1f) {
            d.swirl.forEach { pp ->
                val q = clamp((sw - pp.delay) / (1f - pp.delay))
                if (q <= 0f) return@forEach
                val rad = pp.radius * R * 2.4f * sin(q.pow(0.8f) * PI.toFloat()) * (1.1f - q * 0.5f)
                val ang = pp.angle + pp.spin * q
                val sz = pp.size * s / 700f * (1.4f - q * 0.6f)
                drawCircle(pp.color, radius = sz,
                    Offset(cos(ang) * rad + cx, sin(ang) * rad + cy),
                    alpha = sin(q * PI.toFloat()).coerceIn(0f, 1f), blendMode = BlendMode.Plus)
            }
        }

        // Logo window is 1.05–1.85 s. 57.295776 converts radians to degrees, so it spins from
        // about -149° to 0. Alpha is full halfway through.
        val ld = seg(time, 1.05f, 1.85f)
        if (ld > 0f) drawLogo(cx, cy, R * eBack(ld),
            deg = (1f - eOut(ld)) * -2.6f * 57.295776f,
            alpha = eOut(min(1f, ld * 2f)))

        // Wordmark window is 1.7–2.2 s. It sits 1.95R below the centre and starts 14 dp lower,
        // rising into place as it fades in.
        val tp = eOut(seg(time, 1.7f, 2.2f))
        if (tp > 0f) {
            val st = TextStyle(color = FG, fontSize = (s * 0.1f).toSp(),
                fontWeight = FontWeight.SemiBold, fontFamily = family)
            val layout = measurer.measure("obrafen", st)
            drawText(layout,
                topLeft = Offset(cx - layout.size.width / 2f,
                    cy + 1.95f * R + (1f - tp) * 14f * density - layout.size.height / 2f),
                alpha = tp)
        }

        run {
            // Three rings are staggered by 0.18. At ringU = 0.5, rp is 0.65, 0.47 and 0.29. Each
            // grows from 1.2R to 4R while its alpha and stroke shrink. The ringU < 1 check hides
            // them all on the last frame.
            val thick = max(density * 5f, s * 0.012f)
            if (ringU > 0f && ringU < 1f)
                repeat(3) { k ->
                    val rp = clamp(ringU * 1.3f - k * 0.18f)
                    if (rp <= 0f || rp >= 1f) return@repeat
                    drawCircle(Brush.linearGradient(listOf(Color.White, BLUE, Color(0xFF7CC4FF)),
                        Offset(cx - 3 * R, cy - 3 * R), Offset(cx + 3 * R, cy + 3 * R)),
                        R * (1.2f + 2.8f * eOut(rp)), Offset(cx, cy),
                        alpha = (0.85f * (1f - rp)).coerceIn(0f, 1f),
                        style = Stroke(width = s * 0.008f * (1f - rp) + 1f), blendMode = BlendMode.Plus)
                }
        }
    }
}

/** ---- 로고 마크: 6획 스트로크 ---- */
private fun DrawScope.drawLogo(cx: Float, cy: Float, R: Float, deg: Float, alpha: Float) {
    // Draws six arcs around the centre, with the whole mark first rotated by `deg`. Each arc is
    // rotated a further 60° × i. Each is a 216° sweep of a circle of diameter 0.92R, centred 0.52R
    // to the right of the centre (topLeft x = 0.52R - 0.46R).
    withTransform({ translate(cx, cy); rotate(deg, Offset.Zero) }) {
        repeat(6) { i ->
            withTransform({ rotate(60f * i, Offset.Zero) }) {
                drawArc(
                    Brush.linearGradient(
                        listOf(COL[i], COL[(i + 2) % 6]),
                        start = Offset(0f, -R), end = Offset(R, R)
                    ),
                    startAngle = 153f, sweepAngle = 216f, useCenter = false,
                    topLeft = Offset(R * 0.52f - R * 0.46f, -R * 0.46f),
                    size = Size(R * 0.92f, R * 0.92f),
                    alpha = alpha.coerceIn(0f, 1f),
                    style = Stroke(width = R * 0.2f, cap = StrokeCap.Round)
                )
            }
        }
    }
}
