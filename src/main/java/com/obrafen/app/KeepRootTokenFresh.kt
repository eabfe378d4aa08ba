package com.obrafen.app

import kotlinx.coroutines.delay

// Re-fetch the session token every 12h and persist the refreshed one.
internal suspend fun AppViewModel.keepRootTokenFresh(profile: Profile) {
    while (true) {
        // 12 × 60 × 60 × 1000 = 43,200,000 ms; the first refresh waits a full interval.
        delay(12L * 60 * 60 * 1000)   // 12 hours
        // A missing token ends the loop for good.
        val token = Session.token ?: break
        // A failed refresh keeps the old token and retries after the next wait.
        val refreshed = runCatching { Api.refreshToken(token) }.getOrNull() ?: continue
        Session.token = refreshed               // live copy
        // A failed save is ignored; the live token stays refreshed.
        runCatching { saveRootToken(refreshed, profile) }   // stored copy
    }
}
