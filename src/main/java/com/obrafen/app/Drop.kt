package com.obrafen.app

import androidx.compose.ui.graphics.Color

/**
 * Holds a Compose Color together with float angle, duration and width values.
 */
internal class Drop(val angle: Float, val color: Color, val duration: Float, val width: Float)
