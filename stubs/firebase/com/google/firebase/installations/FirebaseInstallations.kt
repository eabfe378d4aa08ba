// Stand-in for Firebase Installations (push service stand-in): deleting the installation forgets
// the messaging token.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseInstallations private constructor() {
    fun delete(): Task<Void?> = FirebaseMessaging.getInstance().deleteToken()

    companion object {
        private val instance = FirebaseInstallations()
        @JvmStatic fun getInstance(): FirebaseInstallations = instance
    }
}
