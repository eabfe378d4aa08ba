/*
 * Clears the notice after six seconds, but only if it still shows msg and no newer message has
 * replaced it.
 */
package com.obrafen.app

import kotlinx.coroutines.delay

internal suspend fun AppViewModel.clearNoticeAfterDelay(msg: String) {
    delay(6_000L)
    if (notice == msg) notice = null
}
