package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Pops the bubble to full scale on a springy overshoot. */
internal suspend fun animateBubblePop(pop: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 lets the scale overshoot past 1 before settling.
    pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
}
