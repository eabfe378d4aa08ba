/*
 * Parses an ISO-8601 instant to epoch milliseconds and falls back to the current time on failure.
 */
package com.obrafen.app

import java.time.Instant

internal fun isoToMs(s: String): Long = try {
    Instant.parse(s).toEpochMilli()
} catch (e: Exception) {
    System.currentTimeMillis()
}
