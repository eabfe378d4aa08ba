package com.obrafen.app

import kotlinx.coroutines.delay

/** Save the privacy settings, or snap the toggles back to where they were and say why. */
suspend fun AppViewModel.setPrivacy(lastSeen: String, photo: String, oldLastSeen: String, oldPhoto: String) {
    try {
        Api.setPrivacy(lastSeen, photo)
    } catch (e: Exception) {
        // The new values were not saved, so the toggles revert.
        setPrivacyLastSeen(oldLastSeen); setPrivacyPhoto(oldPhoto)
        setNotice("Could not save. Check your connection.")
        // The notice clears itself after three seconds.
        delay(3000); setNotice(null)
    }
}
