package com.obrafen.app

import androidx.compose.ui.graphics.Color

internal class Drop(val a: Float, val c: Color, val d: Float, val w: Float)
