/*
 * Precomputes particle lists: 16 drops spaced evenly around a circle with small angular jitter, 70
 * swirl entries and 60 dust entries. Colours cycle through six COL entries.
 */
package com.obrafen.app

import kotlin.math.PI

internal class SplashData {
    // Deterministic Park–Miller generator so the layout is the same every run.
    private var seed = 7L
    /**
     * Each value lies in (0, 1); the first is 7 × 16807 / 2147483647. Reordering calls in init
     * shifts every value.
     */
    private fun rnd(): Float { seed = (seed * 16807) % 2147483647; return (seed / 2147483647.0f) }

    val drops: List<Drop>
    val swirl: List<Swirl>
    val dust: List<Dust>

    init {
        drops = (0 until 16).map { i ->
            val ang = (i / 16f) * PI.toFloat() * 2f + rnd() * 0.3f
            Drop(ang, COL[i % 6], 0.9f + rnd() * 0.5f, 0.8f + rnd() * 0.5f)
        }
        swirl = (0 until 70).map { i ->
            Swirl(rnd() * 6.28f, 0.25f + rnd() * 0.9f, 3.0f + rnd() * 3f, COL[i % 6],
                2.0f + rnd() * 5f, rnd() * 0.25f)
        }
        dust = (0 until 60).map { Dust(rnd(), rnd(), 0.5f + rnd() * 1.5f, rnd() * 6.28f) }
    }
}
