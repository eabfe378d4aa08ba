package com.obrafen.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** E7, E8, E11, E12: what a push does on the phone, delivered to the app's messaging service as FCM would. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private val app get() = rule.activity.application
    private val service by lazy { Robolectric.buildService(ObrafenMessagingService::class.java).create().get() }

    @Before fun allowNotifications() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))

    /** The title and text of the notification under [tag] and [id]. */
    private fun shown(tag: String, id: Int): Pair<String, String>? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(tag, id)?.extras?.let {
            it.getCharSequence(Notification.EXTRA_TITLE).toString() to it.getCharSequence(Notification.EXTRA_TEXT).toString()
        }

    /** E11: a missed call, a message in a locked chat (no sender, no words) and a push with no kind. */
    @Test fun whatEachKindShows() {
        push("kind" to "call_missed", "callId" to "c1", "title" to "Ada")
        assertEquals("Ada" to "Missed call", shown("call", 2))
        val tap = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("call", 2).contentIntent
        assertFalse(shadowOf(tap).savedIntent.hasExtra("incoming_call"))   // the call is over: no ringing screen
        LockedChats.save(app, setOf("c7"))
        push("kind" to "message", "conversationId" to "7", "title" to "Ada")
        assertEquals("Obrafen" to "New message", shown("locked", 3))
        push("conversationId" to "8")
        assertEquals("Obrafen" to "You have a new notification", shown("wake", 1))
    }

    /** E7: in Private mode (the default) a push has no kind; off screen, the app locks on it. */
    @Test fun privatePushLocksTheApp() {
        rule.signIn("pia")
        push("conversationId" to "3")   // what the server sends in Private mode
        assertEquals("Obrafen" to "You have a new notification", shown("wake", 1))
        rule.until { !rule.vm().signedIn }
        assertEquals(Account.Form, rule.vm().account)
    }

    /** E8: a new token is kept until the sign-in registers it with the server. */
    @Test fun newTokenReachesTheServer() {
        service.onNewToken("fcm-token-from-test")
        rule.signIn("toki")
        rule.until {
            synchronized(server.state) {
                val me = server.state.userByName("toki")!!.id
                server.state.devices.values.any { it.userId == me && it.fcmToken == "fcm-token-from-test" }
            }
        }
    }

    /** E12: in Normal mode the server's push names only the sender; the phone reads the newest text itself and shows it. */
    @Test fun normalModeWakeReadShowsTheText() {
        val peer = Peer("nell")
        rule.signIn("noor")
        rule.runOnUiThread { rule.vm().lock() }   // signed in again on this phone: the session keeps its device
        rule.waitForText("Welcome back")
        rule.signInAgain("noor")
        rule.runOnUiThread { rule.vm().setMode("normal") }
        rule.until { SavedSignIn.exists(app) && synchronized(server.state) { server.state.userByName("noor")!!.notificationMode == "normal" } }
        val me = rule.vm().me!!.id
        rule.until { synchronized(server.state) { server.state.devices.values.any { it.userId == me && it.fcmToken != null } } }
        rule.runOnUiThread { rule.vm().lock() }   // the app is gone: no session, no live connection
        rule.until { synchronized(server.state) { !server.state.hub.isUserOnline(me) } }

        val conv = peer.run { Api.createConversation("noor") }
        peer.run { peer.engine.sendText(conv, me, "see you at noon") }
        val data = synchronized(server.state) { server.state.pushLog.last().second }
        assertEquals("message", data.getString("kind"))
        push(*data.keys().asSequence().map { it to data.getString(it) }.toList().toTypedArray())
        assertEquals("Nell" to "see you at noon", shown("chat-$conv", 1000 + conv))
    }
}
