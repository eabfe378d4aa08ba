/*
 * Plays a one-shot pop on a shared Animatable whenever a new status string arrives, with shown
 * holding the last status already animated.
 */
package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

/**
 * Durum değişince tik pop animasyonu (0.3 → 1, yaylı) — aynı statüye tekrarda animasyon yok.
 */
internal suspend fun animateTick(
    status: String,
    pop: Animatable<Float, AnimationVector1D>,
    shown: MutableState<String>
) {
    if (shown.value == status) return
    // Recorded before animating, so a repeated status during the animation returns at once.
    shown.value = status
    pop.snapTo(0.3f)
    pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
}
