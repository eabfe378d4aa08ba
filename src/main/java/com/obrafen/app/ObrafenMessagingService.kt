package com.obrafen.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM messages and shows a notification for them. */
class ObrafenMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // The notification is shown before any kill signal is emitted.
        Notifier.show(applicationContext, message.data)
        // A message for a private conversation also signals a session kill.
        if (Notifier.isPrivate(message.data)) SessionEvents.kills.tryEmit(Unit)
        // In Normal mode the phone reads the newest text itself and shows it in place of the bare one.
        else WakeRead.tryWake(applicationContext, message.data)
    }

    override fun onNewToken(token: String) {
        // The token is only stored here; this method sends nothing.
        Push.pendingToken = token
    }
}
