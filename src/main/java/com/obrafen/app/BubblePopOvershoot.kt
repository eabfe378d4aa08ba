package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Spring-overshoot on appear. Skipped if the bubble is already at or past 1f.
 */
internal suspend fun bubblePopOvershoot(pop: Animatable<Float, AnimationVector1D>) { if (pop.value < 1f) pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }
