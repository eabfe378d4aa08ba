/*
 * Exposes a process-wide flow that collectors watch for session kills.
 */
package com.obrafen.app

import kotlinx.coroutines.flow.MutableSharedFlow

/** App-wide session-kill signal. */
object SessionEvents {
    val kills = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
}
