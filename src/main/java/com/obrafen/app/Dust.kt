package com.obrafen.app

/** A splash-screen dust mote: position [x], [y] as fractions of the screen, size [z], phase [p]. */
internal class Dust(val x: Float, val y: Float, val z: Float, val p: Float)
