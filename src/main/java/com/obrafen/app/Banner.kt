/*
 * Shows the view model's current banner as a rounded card at the top of the screen, and draws
 * nothing while that banner is null. One Animatable per banner drives both alpha and vertical
 * offset, and the animation and gesture handling are both keyed to the banner id. A tap or an
 * upward drag calls back into the view model, and convId picks the group or single avatar.
 */
package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Baloncito de aviso arriba, con borde de acento.
 *  Toca → abre el aviso; desliza arriba → cierra.
 *  Aparece con un fade+slide. */
@Composable
fun InAppBannerHost(vm: AppViewModel, modifier: Modifier = Modifier) {
    val b = vm.banner ?: return
    // Keyed on b.id, so a new banner gets a fresh value of 0 and animates in again instead of
    // staying at 1.
    val progress = remember(b.id) { Animatable(0f) }
    LaunchedEffect(b.id) { progress.animateTo(1f, tween(220)) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .graphicsLayer {
                alpha = progress.value
                // At progress 0 the card is transparent and 40dp above its resting place, at 0.5
                // it is half visible and 20dp up, and at 1 it rests in place.
                translationY = (progress.value - 1f) * 40.dp.toPx()
            }
            .clip(RoundedCornerShape(16.dp))
            .background(Lc.surface)
            .border(1.dp, Lc.accent, RoundedCornerShape(16.dp))
            .pointerInput(b.id) {
                // drag is the vertical change in pixels for one event, and it is negative upward,
                // so a single upward step of more than 12 px dismisses.
                detectVerticalDragGestures { _, drag ->
                    if (drag < -12f) vm.dismissBanner()
                }
            }
            .lcClickable(pressScale = 0.98f) { vm.openFromBanner() },
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A negative convId selects the group avatar built from the picture, and any other
            // value uses the avatar URL.
            if (b.convId < 0) {
                GroupAvatar(b.title, 40.dp, b.picture)
            } else {
                Avatar(b.avatarUrl, b.title, 40.dp)
            }
            // weight(1f) gives the text the leftover row width, so long titles ellipsize inside
            // the card.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                RawText(b.title, color = Lc.fg, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                RawText(b.text, color = Lc.soft, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
