package com.obrafen.app

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, and every field is read-only.
 */
internal class Swirl(val a: Float, val r: Float, val s: Float, val c: Color, val z: Float, val o: Float)
