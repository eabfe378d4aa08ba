/*
 * Immutable holder for one swirl's angle, radius, spin, color, size and delay.
 */
package com.obrafen.app

import androidx.compose.ui.graphics.Color

internal class Swirl(val angle: Float, val radius: Float, val spin: Float, val color: Color, val size: Float, val delay: Float)
