/*
 * Records the call, then after 3.5 seconds clears the notice only if it still shows this reason.
 */
package com.obrafen.app

import kotlinx.coroutines.delay

suspend fun AppViewModel.showCallNotice(engine: MessagingEngine, profile: Profile, info: CallInfo, reason: String, answered: Boolean, ms: Long) {
    recordCall(engine, profile.id, info, reason, answered, ms)
    delay(3500); if (notice == reason) setNotice(null)
}
