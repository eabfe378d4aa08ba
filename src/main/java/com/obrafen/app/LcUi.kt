/*
 * Defines the app's look in one place: a dark colour palette that ObrafenTheme also feeds into
 * Material, and icons kept as SVG path strings. It also holds the buttons, fields, sheets, drawers
 * and avatars the screens are built from. Most controls route their taps through lcClickable,
 * which shrinks them while pressed instead of showing a ripple. Most controls pass their labels
 * through I18n.tr, while RawText shows names and message text as given. Several composables have
 * twin overloads or doubled parameter names whose defaults chain into one another, so callers
 * written either way reach the same code.
 */
package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import java.time.Instant

// The app's own widget kit: colours, icons and the few controls every screen shares.

/** The palette (the app is always dark, see [LcTheme.dark]). */
object Lc {
    /**
     * Colour literals are ARGB: a leading FF is fully opaque, and the 0x33 alpha of glassLight and
     * glassBorder is 51 of 255, about 20% opaque.
     */
    val bg = Color(0xFF0B0E1F)
    val fg = Color(0xFFF4F5FA)
    val muted = Color(0xFF9AA0B8)
    val soft = Color(0xFFC9CDE0)
    val accent = Color(0xFF5B7CFF)
    val onAccent = Color.White
    val blue = Color(0xFF4C8DFF)
    /**
     * Kotlin would give both blue and Blue the getter name getBlue, so the capitalised alias gets
     * its own JVM name to avoid the clash; Danger and Raised below do the same.
     */
    @get:JvmName("blueAlias") val Blue = blue
    val pink = Color(0xFFFF4F8B)
    val danger = Color(0xFFFF5A5F)
    @get:JvmName("dangerAlias") val Danger = danger
    val green = Color(0xFF3DDC97)
    val raised = Color(0xFF1A1F36)
    @get:JvmName("raisedAlias") val Raised = raised
    val surface = Color(0xFF141830)
    val border = Color(0xFF2A3052)
    val glassLight = Color(0x33FFFFFF)
    val glassBorder = Color(0x33FFFFFF)
    val fieldBg = Color(0xFF12162B)
    val divider = Color(0xFF232845)
    /** Text on my own bubbles (which are [accent]). */
    val bubbleMineText = onAccent
    /** The background of small buttons and chips. */
    val btnBg = raised
    /** The ring of someone with unseen statuses. */
    val neon: Brush = Brush.linearGradient(listOf(Color(0xFF5B7CFF), Color(0xFFFF4F8B)))
}

/** Material colours from the palette, and the theme mode that [LcTheme] keeps. */
@Composable
fun ObrafenTheme(animated: Boolean = true, content: @Composable () -> Unit) {
    // The palette goes into Material's dark scheme, so stock Material parts such as AlertDialog
    // pick up the same colours; ObrafenThemeContent returns a composable that the trailing ()
    // draws inside the theme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Lc.accent, onPrimary = Lc.onAccent, background = Lc.bg, onBackground = Lc.fg,
            surface = Lc.surface, onSurface = Lc.fg, error = Lc.danger,
        ),
    ) { ObrafenThemeContent(content)() }
}

/** Stroked 24×24 line icons, drawn by [SvgIcon]. */
object LcIcons {
    /**
     * Paths are SVG path strings in a 24×24 box; the heart is two arcs meeting at the top, joined
     * by lines to its point at (12, 20) and closed with Z.
     */
    val heart = LcIcon(listOf("M12 20 L4.5 12.5 A4.5 4.5 0 0 1 12 6.5 A4.5 4.5 0 0 1 19.5 12.5 Z"))
    /**
     * Filled variants pass an empty stroke list and put the outline under filled, so the shape is
     * painted solid rather than traced.
     */
    val heartFilled = LcIcon(emptyList(), filled = listOf("M12 20 L4.5 12.5 A4.5 4.5 0 0 1 12 6.5 A4.5 4.5 0 0 1 19.5 12.5 Z"))
    val send = LcIcon(listOf("M4 12 L20 4 L14 20 L11 13 Z"))
    val close = LcIcon(listOf("M6 6 L18 18", "M18 6 L6 18"))
    val back = LcIcon(listOf("M15 5 L8 12 L15 19"))
    val menu = LcIcon(listOf("M4 7 H20", "M4 12 H20", "M4 17 H20"))
    /**
     * Circles are arcs that end 0.1 unit from where they start, because an SVG arc whose end
     * equals its start draws nothing; Z then closes the tiny gap.
     */
    val search = LcIcon(listOf("M10.5 4 A6.5 6.5 0 1 1 10.4 4 Z", "M15.5 15.5 L20 20"))
    val share = LcIcon(listOf("M12 15 V4", "M8 8 L12 4 L16 8", "M5 12 V19 H19 V12"))
    val eye = LcIcon(listOf("M2 12 Q12 3 22 12 Q12 21 2 12 Z", "M12 9 A3 3 0 1 1 11.9 9 Z"))
    val eyeOff = LcIcon(listOf("M2 12 Q12 3 22 12 Q12 21 2 12 Z", "M4 4 L20 20"))
    val user = LcIcon(listOf("M12 4 A4 4 0 1 1 11.9 4 Z", "M4 21 Q12 11 20 21"))
    val mail = LcIcon(listOf("M3 6 H21 V18 H3 Z", "M3 6 L12 13 L21 6"))
    val users = LcIcon(listOf("M9 5 A3.5 3.5 0 1 1 8.9 5 Z", "M2 20 Q9 11 16 20", "M16 5 A3 3 0 0 1 16 11", "M18 14 Q21 16 22 20"))
    val reply = LcIcon(listOf("M10 8 L4 13 L10 18", "M4 13 H14 Q20 13 20 19"))
    val forward = LcIcon(listOf("M14 8 L20 13 L14 18", "M20 13 H10 Q4 13 4 19"))
    val star = LcIcon(listOf("M12 3 L14.8 9 L21 9.5 L16.2 13.8 L17.7 20 L12 16.6 L6.3 20 L7.8 13.8 L3 9.5 L9.2 9 Z"))
    val starFilled = LcIcon(emptyList(), filled = listOf("M12 3 L14.8 9 L21 9.5 L16.2 13.8 L17.7 20 L12 16.6 L6.3 20 L7.8 13.8 L3 9.5 L9.2 9 Z"))
    val copy = LcIcon(listOf("M8 8 H19 V20 H8 Z", "M5 16 V4 H15"))
    val trash = LcIcon(listOf("M4 7 H20", "M9 7 V4 H15 V7", "M6 7 L7 20 H17 L18 7"))
    @JvmField val Trash = trash
    val archive = LcIcon(listOf("M3 5 H21 V9 H3 Z", "M5 9 V19 H19 V9", "M10 13 H14"))
    val clock = LcIcon(listOf("M12 3 A9 9 0 1 1 11.9 3 Z", "M12 7 V12 L15 14"))
    val check = LcIcon(listOf("M5 12 L10 17 L19 7"))
    val plus = LcIcon(listOf("M12 5 V19", "M5 12 H19"))
    @JvmField val Plus = plus
    val edit = LcIcon(listOf("M4 20 L8 19 L19 8 L16 5 L5 16 Z"))
    val image = LcIcon(listOf("M4 5 H20 V19 H4 Z", "M4 16 L9 11 L13 15 L16 12 L20 16"))
    val video = LcIcon(listOf("M3 7 H15 V17 H3 Z", "M15 11 L21 7 V17 L15 13"))
    val play = LcIcon(emptyList(), filled = listOf("M8 5 L19 12 L8 19 Z"))
    val phone = LcIcon(listOf("M6 3 L10 7 L8 10 Q10 14 14 16 L17 14 L21 18 L18 21 Q8 20 3 6 Z"))
    val phoneFilled = LcIcon(emptyList(), filled = listOf("M6 3 L10 7 L8 10 Q10 14 14 16 L17 14 L21 18 L18 21 Q8 20 3 6 Z"))
    val videoFilled = LcIcon(emptyList(), filled = listOf("M3 7 H15 V17 H3 Z", "M15 11 L21 7 V17 L15 13 Z"))
    val mic = LcIcon(listOf("M9 4 H15 V13 H9 Z", "M5 11 Q5 18 12 18 Q19 18 19 11", "M12 18 V21"))
    val micOff = LcIcon(listOf("M9 4 H15 V13 H9 Z", "M5 11 Q5 18 12 18 Q19 18 19 11", "M12 18 V21", "M4 4 L20 20"))
    val volume = LcIcon(listOf("M4 9 H8 L13 5 V19 L8 15 H4 Z", "M16 9 Q18 12 16 15", "M18.5 6.5 Q22 12 18.5 17.5"))
    val ban = LcIcon(listOf("M12 3 A9 9 0 1 1 11.9 3 Z", "M5.6 5.6 L18.4 18.4"))
    val flip = LcIcon(listOf("M4 12 A8 8 0 0 1 18 7", "M18 3 V7 H14", "M20 12 A8 8 0 0 1 6 17", "M6 21 V17 H10"))
    val pin = LcIcon(listOf("M9 4 H15 L14 10 L17 13 H7 L10 10 Z", "M12 13 V20"))
    val lock = LcIcon(listOf("M6 11 H18 V20 H6 Z", "M8.5 11 V8 A3.5 3.5 0 0 1 15.5 8 V11"))
    val shield = LcIcon(listOf("M12 3 L20 6 V12 Q20 18 12 21 Q4 18 4 12 V6 Z"))
    val doc = LcIcon(listOf("M6 3 H14 L19 8 V21 H6 Z", "M14 3 V8 H19", "M9 13 H15", "M9 17 H15"))
    @JvmField val Doc = doc
    val devices = LcIcon(listOf("M3 5 H17 V15 H3 Z", "M1 18 H13", "M17 9 H22 V20 H17 Z"))
    val globe = LcIcon(listOf("M12 3 A9 9 0 1 1 11.9 3 Z", "M3 12 H21", "M12 3 Q7 12 12 21", "M12 3 Q17 12 12 21"))
    val addUser = LcIcon(listOf("M10 4 A4 4 0 1 1 9.9 4 Z", "M2 21 Q10 11 18 21", "M19 8 V14", "M16 11 H22"))
    val flag = LcIcon(listOf("M5 21 V4", "M5 4 H18 L15 8.5 L18 13 H5"))
    val mapPin = LcIcon(listOf("M12 21 Q5 13 5 9 A7 7 0 0 1 19 9 Q19 13 12 21 Z", "M12 6.5 A2.5 2.5 0 1 1 11.9 6.5 Z"))
    @JvmField val MapPin = mapPin
    @JvmField val Image = image
    @JvmField val User = user
    val File = LcIcon(listOf("M6 3 H14 L19 8 V21 H6 Z", "M14 3 V8 H19"))
    val Sticker = LcIcon(listOf("M4 4 H20 V14 L14 20 H4 Z", "M14 20 V14 H20", "M9 10 H9.1", "M15 10 H15.1"))
    val Gif = LcIcon(listOf("M3 6 H21 V18 H3 Z", "M10 10 H8 V14 H10 V12", "M13 10 V14", "M16 14 V10 H18", "M16 12 H17.5"))
    val Poll = LcIcon(listOf("M5 20 V11", "M12 20 V5", "M19 20 V14"))
    val Download = LcIcon(listOf("M12 4 V15", "M8 11 L12 15 L16 11", "M5 19 H19"))
}

/** [SvgIcon] for callers that name the colour `color`. */
@Composable
fun SvgIcon(icon: LcIcon, color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SvgIcon(icon, modifier, size, color)

/** Draws an [LcIcon]: its stroked paths and its filled paths, scaled from 24×24. */
@Composable
fun SvgIcon(icon: LcIcon, modifier: Modifier = Modifier, size: Dp = 24.dp, tint: Color = Lc.fg) {
    // remember(icon) parses each path string once per icon rather than on every recomposition; a
    // different LcIcon instance is parsed again.
    val strokes = remember(icon) { icon.paths.map { PathParser().parsePathString(it).toPath() } }
    val fills = remember(icon) { icon.filled.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier.size(size)) {
        // k maps the 24-unit box onto the canvas's shorter side. For example, a 20.dp icon at
        // density 2.625 is 52.5 px, so k is 2.1875.
        val k = this.size.minDimension / 24f
        // Scaling about the origin keeps the top-left corner fixed, so path coordinates land where
        // they would in the 24×24 box.
        scale(k, pivot = Offset.Zero) {
            // Fills are painted first, so the strokes of the same icon lie over them.
            fills.forEach { drawPath(it, tint) }
            // The stroke width icon.stroke is in 24-unit space and grows with k, so lines keep the
            // same weight relative to the icon at every size.
            strokes.forEach { drawPath(it, tint, style = Stroke(icon.stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
        }
    }
}

/** Clickable that shrinks a little while pressed. */
/** Callers name the pressed scale [scale], [pressScale] or [pressedScale]. */
fun Modifier.lcClickable(
    enabled: Boolean = true, scale: Float = 0.96f, pressScale: Float = scale, pressedScale: Float = pressScale, onClick: () -> Unit,
): Modifier = composed {
    // One interaction source is shared by the clickable and the pressed-state reader, so the press
    // this modifier watches is the same one that fires onClick.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Only pressedScale is read; its default chains from pressScale and then from scale, so
    // whichever one name a caller passes takes effect (scale = 0.9 alone gives 0.9).
    val s by animateFloatAsState(if (pressed) pressedScale else 1f, tween(120), label = "press")
    // Passing null as the indication turns off the ripple, leaving the shrink as the only press
    // feedback; graphicsLayer comes first, so everything the modifier wraps is drawn scaled.
    graphicsLayer { scaleX = s; scaleY = s }.clickable(source, null, enabled, onClick = onClick)
}

/** Fades in and slides up by [offsetDp] after [delayMs]. */
fun appearUp(modifier: Modifier): Modifier = modifier.appearUp()

/**
 * The one-argument appearUp above calls this with the defaults: no delay and a 12 dp slide.
 */
fun Modifier.appearUp(delayMs: Int = 0, offsetDp: Float = 12f): Modifier = composed {
    val a = remember { Animatable(0f) }
    // LaunchedEffect(Unit) starts once when the modifier enters composition, so the element
    // animates on first appearance and not again on recomposition.
    LaunchedEffect(Unit) { a.animateTo(1f, tween(320, delayMillis = delayMs)) }
    // translationY is in pixels, so the dp offset is multiplied by density: with 12 dp at density
    // 3 the element starts 36 px low and rises to 0 as the value reaches 1.
    graphicsLayer { alpha = a.value; translationY = (1f - a.value) * offsetDp * density }
}

/** One light sweep across the element after [delayMs]. */
fun Modifier.shimmerOnce(delayMs: Int = 0): Modifier = composed {
    // The value runs from -0.3 to 1.3 over 900 ms, and only while it is between 0 and 1 is a band
    // drawn, so the band shows for 1.0 of the 1.6 range and is absent at the start and end.
    val a = remember { Animatable(-0.3f) }
    LaunchedEffect(Unit) { a.animateTo(1.3f, tween(900, delayMillis = delayMs)) }
    // The highlight stop sits at the current value between two transparent ends: at 0.5 the
    // brightest strip is mid-width, 8% white over what lies below.
    background(
        if (a.value in 0f..1f) Brush.horizontalGradient(
            0f to Color.Transparent, a.value to Color.White.copy(alpha = 0.08f), 1f to Color.Transparent,
        ) else SolidColor(Color.Transparent),
    )
}

/**
 * clip comes before background so the fill takes the rounded shape, and padding comes after
 * lcClickable so the padded area is part of the tap target. When disabled, the raised fill and
 * muted text mark the button and taps are ignored.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Lc.accent else Lc.raised)
            .lcClickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(I18n.tr(text), color = if (enabled) Lc.onAccent else Lc.muted, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
}

/** An outlined button for the second choice. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Lc.fg) {
    // Unlike PrimaryButton it has no enabled flag, so it always responds; border and clip share
    // one 14 dp shape, so the ring follows the rounded edge.
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).border(1.dp, Lc.border, RoundedCornerShape(14.dp))
            .lcClickable(onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(I18n.tr(text), color = color, fontSize = 16.sp) }
}

/** Clickable text. */
@Composable
fun TextLink(text: String, onClick: () -> Unit, color: Color = Lc.accent) {
    // Padding after clickable widens the tap area by 6 dp above and below the text; it uses plain
    // clickable, so it keeps the ripple and does not shrink when pressed.
    Text(I18n.tr(text), color = color, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClick).padding(vertical = 6.dp))
}

/** A quiet text button. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    // It takes no modifier, so it always fills the available width.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).lcClickable(onClick = onClick).padding(14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(I18n.tr(text), color = Lc.soft, fontSize = 15.sp) }
}

/** Round icon button. */
@Composable
fun IconCircle(
    icon: LcIcon, onClick: () -> Unit, modifier: Modifier = Modifier, size: Dp = 44.dp,
    iconSize: Dp = 20.dp, bg: Color = Lc.raised, tint: Color = Lc.fg, filled: Boolean = false, brush: Boolean = false,
) {
    // Either filled or brush switches the background to the accent colour, and bg is then ignored;
    // the icon is centred at iconSize inside the size circle.
    Box(modifier.size(size).clip(CircleShape).background(if (filled || brush) Lc.accent else bg).lcClickable(onClick = onClick),
        contentAlignment = Alignment.Center) { SvgIcon(icon, size = iconSize, tint = tint) }
}

/** The same round button as callers write it with `icon =` for the glyph's size; [outlined] draws a ring instead of a fill. */
@Composable
fun IconCircle(
    glyph: LcIcon, onClick: () -> Unit, modifier: Modifier = Modifier, size: Dp = 44.dp, icon: Dp,
    outlined: Boolean = false, background: Color = Lc.raised, tint: Color = Lc.fg,
) = IconCircle(glyph, onClick, if (outlined) modifier.border(1.5.dp, Lc.border, CircleShape) else modifier,
    size, icon, if (outlined) Color.Transparent else background, tint)

/** Translucent round icon button over pictures; [pulseKey]/[burstKey] pop it when they change. */
@Composable
fun GlassCircle(
    icon: LcIcon, onClick: () -> Unit, modifier: Modifier = Modifier, tint: Color = Color.White,
    pulseKey: Any? = null, burstKey: Any? = null,
) {
    val pop = remember { Animatable(1f) }
    // The effect restarts whenever either key changes and also runs on first composition, so a
    // button created with a non-null key pops as soon as it appears; with both keys null it never
    // pops.
    LaunchedEffect(pulseKey, burstKey) {
        // snapTo jumps to 125% at once, then animateTo eases back to 100% over 220 ms.
        if (pulseKey != null || burstKey != null) { pop.snapTo(1.25f); pop.animateTo(1f, tween(220)) }
    }
    // graphicsLayer sits before clip, so the whole translucent circle, icon included, grows during
    // a pop.
    Box(
        modifier.size(40.dp).graphicsLayer { scaleX = pop.value; scaleY = pop.value }.clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.35f)).lcClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { SvgIcon(icon, size = 20.dp, tint = tint) }
}

/** Filter chip. */
@Composable
fun LcChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips take the accent fill with onAccent text; the others take the raised fill with
    // soft text.
    Box(
        Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) Lc.accent else Lc.raised)
            .lcClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    ) { Text(I18n.tr(label), color = if (selected) Lc.onAccent else Lc.soft, fontSize = 14.sp) }
}

/** Themed single-line text field (framed by [LcFieldDecoration]); the fourth argument is its placeholder.
 *  Callers name some parameters twice over: keyboardOptions/keyboard, keyboardActions/actions,
 *  label/placeholder, icon/leadingIcon, password/isPassword. */
@Composable
fun LcField(
    value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "",
    isPassword: Boolean = false, keyboard: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions = KeyboardActions.Default, shape: Shape = RoundedCornerShape(14.dp),
    leadingIcon: LcIcon? = null,
    keyboardOptions: KeyboardOptions = keyboard, keyboardActions: KeyboardActions = actions,
    label: String = placeholder, icon: LcIcon? = leadingIcon, password: Boolean = isPassword,
) {
    // focused follows the field's focus through onFocusChanged and is handed to LcFieldDecoration
    // together with shown.
    val focused = remember { mutableStateOf(false) }
    // Here shown is read only by the visual transformation: while it is false a password field is
    // masked, and once it is true the text is visible.
    val shown = remember { mutableStateOf(false) }
    // Each doubled parameter defaults to its twin, and only keyboardOptions, keyboardActions,
    // label, icon and password are read, so if a caller passes both names of a pair these win. The
    // label is translated through I18n.tr before the decoration gets it.
    BasicTextField(
        value, onValueChange, modifier.onFocusChanged { focused.value = it.isFocused },
        singleLine = true, keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
        textStyle = TextStyle(color = Lc.fg, fontSize = 16.sp), cursorBrush = SolidColor(Lc.accent),
        visualTransformation = if (password && !shown.value) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            LcFieldDecoration(icon, shape, focused, password, value, I18n.tr(label), shown)(inner)
        },
    )
}

/** The same field as the people search writes it. */
@Composable
fun LcField(
    q: String, onV: (String) -> Unit, modifier: Modifier, ph: String, ime: KeyboardOptions, actions: KeyboardActions, shape: Shape,
) = LcField(q, onV, modifier, ph, keyboard = ime, actions = actions, shape = shape)

/** A side drawer over the screen; tapping outside closes it. */
@Composable
fun LcDrawer(open: Boolean, onDismiss: () -> Unit, header: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back closes the drawer only while it is open, so back presses are not caught while it is
    // hidden.
    BackHandler(enabled = open, onBack = onDismiss)
    // The scrim dims the screen with 50% black, and any tap on it calls onDismiss.
    AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss))
    }
    // slideInHorizontally with -it starts the panel one full width to the left, so it enters from
    // the left edge and leaves the same way.
    AnimatedVisibility(open, enter = slideInHorizontally { -it }, exit = slideOutHorizontally { -it }) {
        // The panel is a fixed 280 dp wide and fills the height; statusBarsPadding keeps its
        // header below the status bar.
        Column(
            Modifier.fillMaxHeight().width(280.dp).background(Lc.surface).statusBarsPadding().padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) { header() }
            // content runs in the ColumnScope, so its items stack with 4 dp between them under the
            // header.
            content()
        }
    }
}

@Composable
fun DrawerItem(icon: LcIcon, label: String, onClick: () -> Unit) {
    // The icon is drawn in soft and the translated label in fg; SheetItem lays out the same row
    // but colours both with one tint.
    Row(
        Modifier.fillMaxWidth().lcClickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SvgIcon(icon, size = 22.dp, tint = Lc.soft)
        Spacer(Modifier.width(16.dp))
        Text(I18n.tr(label), color = Lc.fg, fontSize = 16.sp)
    }
}

/** A picture from the network through [MemoryImages]; [placeholder] shows until it arrives. */
@Composable
fun MemImage(
    url: String?, px: Int, modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop, placeholder: Color = Lc.raised,
) {
    // Keyed, so a new url starts from its own picture rather than keeping the last one drawn.
    val bmp by key(url, px) {
        // produceState starts from whatever MemoryImages.quick returns at once for this url and
        // size. The producer calls load only when that is null and a url is given, so a null url
        // leaves the placeholder.
        produceState(url?.let { MemoryImages.quick(it, px) }, url, px) {
            if (value == null && url != null) value = MemoryImages.load(url, px)
        }
    }
    // bmp is a delegated property and cannot be smart cast, so it is copied into a local before
    // the null check.
    val b = bmp
    // Until a bitmap exists, the modifier's area is filled with the placeholder colour;
    // remember(b) converts each bitmap to an ImageBitmap only once.
    if (b == null) Box(modifier.background(placeholder))
    else Image(remember(b) { b.asImageBitmap() }, null, modifier, contentScale = contentScale)
}

/** Text shown as it is, not looked up for translation (names, message text). */
@Composable
fun RawText(
    text: String, modifier: Modifier = Modifier, color: Color = Lc.fg, fontSize: TextUnit = 15.sp,
    fontWeight: FontWeight? = null, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip,
) = Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines, overflow = overflow)

/** A person's picture, or their initial on a colour of their own; [online] adds a green dot. */
/** [Avatar] for callers that name the picture `avatarUrl`. */
@Composable
fun Avatar(avatarUrl: String?, name: String, size: Dp) = Avatar(avatarUrl, name, size, false)

/**
 * Without a url, the circle takes a colour picked by the name's hash and shows the name's first
 * letter in upper case at 40% of the size, so a 48 dp avatar draws it at 19.2 sp. Math.floorMod
 * keeps the index in 0..4 even for a negative hash (-7 gives 3), and an empty name draws no
 * letter.
 */
@Composable
fun Avatar(url: String?, name: String, size: Dp, online: Boolean = false) {
    Box(Modifier.size(size)) {
        // The picture is requested at the avatar's size in pixels: 48 dp at density 3 asks
        // MemoryImages for 144 px.
        if (url != null) MemImage(url, with(LocalDensity.current) { size.roundToPx() }, Modifier.fillMaxSize().clip(CircleShape))
        else Box(
            Modifier.fillMaxSize().clip(CircleShape).background(AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.size)]),
            contentAlignment = Alignment.Center,
        ) { Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold) }
        // The dot is 28% of the avatar, 13.44 dp for 48 dp. It is drawn as a bg-coloured circle
        // with a green one 2 dp inside it, so a ring of background separates it from the picture.
        if (online) Box(
            Modifier.align(Alignment.BottomEnd).size(size * 0.28f).clip(CircleShape).background(Lc.bg).padding(2.dp)
                .clip(CircleShape).background(Lc.green),
        )
    }
}

/**
 * Colours are chosen by index from the name's hash, so adding, removing or reordering entries
 * changes the colour of names already shown.
 */
private val AVATAR_COLORS = listOf(Color(0xFF5B7CFF), Color(0xFFFF4F8B), Color(0xFF3DDC97), Color(0xFFFFA94D), Color(0xFF9B6BFF))

/** A list row card; [long] is the long press. */
@Composable
fun FlatCard(modifier: Modifier = Modifier, click: () -> Unit, long: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Padding comes before clip and combinedClickable, so the 8 dp by 2 dp margin lies outside the
    // rounded card and outside its tap area; with long left null the card has no long press.
    Box(
        modifier.padding(horizontal = 8.dp, vertical = 2.dp).clip(RoundedCornerShape(16.dp))
            .combinedClickable(onClick = click, onLongClick = long),
    ) { content() }
}

/** A screen's title with an optional back arrow. */
@Composable
fun ScreenTitle(title: String, onBack: (() -> Unit)?, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button and its 14 dp gap appear only when onBack is given; the title is
        // translated through I18n.tr.
        if (onBack != null) { IconCircle(LcIcons.back, onBack, size = 40.dp, iconSize = 18.dp); Spacer(Modifier.width(14.dp)) }
        Text(I18n.tr(title), color = Lc.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The label is indented 4 dp at the start, against 16 dp for SectionHeading; both use the same
 * muted bold 13 sp type.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) =
    Text(I18n.tr(text), modifier.padding(start = 4.dp, top = 6.dp, bottom = 2.dp), color = Lc.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)

@Composable
fun SectionHeading(text: String) =
    Text(I18n.tr(text), Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp), color = Lc.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)

/** The number of unread messages in a small pill. */
@Composable
fun UnreadBadge(count: Int, modifier: Modifier = Modifier) {
    // Counts over 99 show as "99+", so 150 gives "99+" while 99 gives "99"; zero and negative
    // counts are printed as they are.
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(Lc.accent).padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) { Text(if (count > 99) "99+" else "$count", color = Lc.onAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/** A chat marked as unread by hand. */
@Composable
fun UnreadDot(modifier: Modifier = Modifier) = Box(modifier.size(10.dp).clip(CircleShape).background(Lc.accent))

/** A sheet from the bottom of the screen, scrolling when taller than it; tapping above it closes it. */
@Composable
fun LcSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back closes the sheet whenever it is composed, since there is no open flag to disable the
    // handler.
    BackHandler(onBack = onClose)
    // The full-screen scrim closes the sheet on any tap and pins the sheet to the bottom centre.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // navigationBarsPadding comes before verticalScroll, so the inset stays fixed while the
        // content inside scrolls; only the top corners are rounded.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(Lc.surface)
                .clickable(enabled = false) {}.navigationBarsPadding().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            content = content,
        )
    }
}

/** One choice in a sheet. */
@Composable
fun SheetItem(icon: LcIcon, label: String, onClick: () -> Unit, tint: Color = Lc.fg) {
    // One tint colours both icon and label, so passing Lc.danger marks the whole choice in the
    // danger red.
    Row(
        Modifier.fillMaxWidth().lcClickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SvgIcon(icon, size = 22.dp, tint = tint)
        Spacer(Modifier.width(16.dp))
        Text(I18n.tr(label), color = tint, fontSize = 16.sp)
    }
}

/** The app's dialog; callers name its parts two ways: (onDismiss, body, confirm, dismiss or cancel)
 *  and (onDismissRequest, text, confirmButton, dismissButton). */
@Composable
fun LcAlert(
    onDismiss: () -> Unit = {}, title: @Composable () -> Unit, body: (@Composable () -> Unit)? = null,
    confirm: (@Composable () -> Unit)? = null, dismiss: (@Composable () -> Unit)? = null, cancel: (@Composable () -> Unit)? = dismiss,
    onDismissRequest: () -> Unit = onDismiss, text: (@Composable () -> Unit)? = body,
    confirmButton: (@Composable () -> Unit)? = confirm, dismissButton: (@Composable () -> Unit)? = cancel,
) = AlertDialog(
    onDismissRequest = onDismissRequest, confirmButton = { confirmButton?.invoke() }, dismissButton = dismissButton,
    title = title, text = text, containerColor = Lc.surface, titleContentColor = Lc.fg, textContentColor = Lc.soft,
)

/** Short time of day for a moment in milliseconds (the statuses' own format). */
fun whenMs(ts: Long): String = whenText(ts)

/** The same for a server time (ISO); empty when there is none. */
fun whenText(iso: String?): String = iso?.let { runCatching { whenMs(Instant.parse(it).toEpochMilli()) }.getOrNull() } ?: ""

/** A group's picture (decrypted), or its initial. */
@Composable
fun GroupAvatar(title: String, size: Dp, picture: MediaRef?) {
    // Without a picture it falls back to Avatar with no url, giving the title's initial on a
    // colour from the title's hash; with one, SealedThumb draws it clipped to a circle of the
    // given size.
    if (picture == null) Avatar(null, title, size)
    else SealedThumb(picture, Modifier.size(size).clip(CircleShape))
}

/** A raised panel: the surface colour inside a thin border, clipped to [shape]. */
fun Modifier.panel(shape: Shape): Modifier = clip(shape).background(Lc.surface).border(1.dp, Lc.border, shape)

/** Padding for [lcPadding]: the same on every side, or horizontal and vertical apart. */
sealed class LcSpacing {
    // All pads every side by dp, while Symmetric takes the horizontal and vertical amounts
    // separately.
    class All(val dp: Dp) : LcSpacing()
    class Symmetric(val horizontal: Dp, val vertical: Dp) : LcSpacing()
}

/** What [Throb] draws while something loads. */
enum class ThrobKind { Spinner, Dots, Line }

/** A small pill-shaped text button: [primary] fills it with the accent, [outline] draws only its ring. */
@Composable
fun SmallPill(label: String, onClick: () -> Unit, primary: Boolean = false, outline: Boolean = false) {
    // outline replaces the fill with a ring, so with outline set, primary no longer gives the
    // accent fill but still turns the text onAccent.
    val shape = RoundedCornerShape(20.dp)
    Box(
        Modifier.clip(shape)
            .then(if (outline) Modifier.border(1.dp, Lc.border, shape) else Modifier.background(if (primary) Lc.accent else Lc.btnBg))
            .lcClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
    ) { Text(I18n.tr(label), color = if (primary) Lc.onAccent else Lc.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

/** [SmallPill] for callers that pass the click as a trailing lambda. */
@Composable
fun SmallPill(label: String, onClick: () -> Unit) = SmallPill(label, onClick, false, false)

/** A settings row: its name, a line or more saying how it stands, and its control under them. */
@Composable
fun SettingRow(label: String, detail: String, control: @Composable () -> Unit) {
    // The label, detail and control stack with 8 dp between them inside a bordered panel; label
    // and detail both go through I18n.tr.
    Column(
        Modifier.fillMaxWidth().panel(RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(I18n.tr(label), color = Lc.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(I18n.tr(detail), color = Lc.muted, fontSize = 13.sp)
        control()
    }
}

/** A small turning spinner. */
@Composable
fun LcSpinner(size: Dp = 24.dp) = Throb(ThrobKind.Spinner, size)
