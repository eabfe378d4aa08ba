// Stand-in for Firebase Cloud Messaging: hands out a token made on this device and forgets it on
// deleteToken. No message ever arrives from outside; Tasks are the real play-services-tasks ones.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile private var current: String? = null

    val token: Task<String> @JvmName("tokenTask") get() = getToken()

    @Synchronized
    fun getToken(): Task<String> {
        FirebaseApp.getInstance()
        val t = current ?: ("local-" + UUID.randomUUID()).also { current = it }
        return Tasks.forResult(t)
    }

    @Synchronized
    fun deleteToken(): Task<Void?> {
        current = null
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
