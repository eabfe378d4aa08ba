package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Eased entrance growth to full size, skipped if already grown. */
internal suspend fun animateBubbleGrow(grow: Animatable<Float, AnimationVector1D>) {
    // Any value of 1 or more skips the tween, so a grown bubble never replays it.
    if (grow.value < 1f) {
        grow.animateTo(1f, tween(durationMillis = 520, easing = FastOutSlowInEasing))
    }
}
