package com.obrafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Snap-back to 1f with a stiff, bouncy spring. */
internal suspend fun bubblePopSettle(pop: Animatable<Float, AnimationVector1D>) { pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f)) }
