package com.obrafen.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import com.obrafen.stub.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** MeTab, the settings, and the pages and dialogs its rows open (J118–J129, J131, J132, J30). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** From the Chats tab: the sidebar's menu, then Settings. */
    private fun openSettings() {
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        rule.waitForText("Change photo")
    }

    /** Scrolls the settings (the list on top) to [text], then taps it. */
    private fun tap(text: String) {
        see(text, sub = false)
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().run { runCatching { performScrollTo() }; performClick() }
    }
    /** Waits until [text] shows, scrolling the settings to it. */
    private fun see(text: String, sub: Boolean = true) =
        rule.until { rule.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() || scrollTo(text, sub) }
    private fun scrollTo(text: String, sub: Boolean) =
        runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = sub)) }.isSuccess

    /** Types into the last [values].size text fields (a dialog's, over the list). */
    private fun type(vararg values: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        val n = fields.fetchSemanticsNodes().size
        values.forEachIndexed { i, v -> fields[n - values.size + i].performTextReplacement(v) }
    }

    private fun user(name: String) = synchronized(server.state) { server.state.userByName(name)!! }

    /** A new process: the view model and the in-memory session are gone, and the activity starts again. */
    private fun restart() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }   // settings
        rule.until { rule.onAllNodes(hasText("Change photo")).fetchSemanticsNodes().isEmpty() }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }   // the messenger, back to the face
        rule.waitForText("WALLPAPER OF THE DAY")
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        Session.wipe()
        rule.activityRule.scenario.recreate()
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
    }

    /** J122: Normal keeps the sign-in, so the app opens signed in after a restart; Private forgets it. */
    @Test fun normalModeStaysSignedInAcrossARestart() {
        rule.signIn("rhea")
        openSettings()
        tap("Normal")
        rule.until { SavedSignIn.exists(rule.vm().application) }
        assertEquals("normal", user("rhea").notificationMode)

        val before = rule.vm()
        restart()
        assertFalse(rule.vm() === before)
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Community")).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        assertEquals("rhea", rule.vm().me!!.username)
        assertFalse(rule.texts().any { it == "Welcome back" })

        openSettings()
        tap("Private")
        rule.until { !SavedSignIn.exists(rule.vm().application) }
        assertEquals("private", user("rhea").notificationMode)
    }

    /** J118, J119: a new name shows at once; a new username takes the vault along, and signs in with the same password. */
    @Test fun nameAndUsername() {
        rule.signIn("roan")
        openSettings()
        tap("Change name")
        type("Roan Weir")
        tap("Save")
        see("Name changed.")
        assertEquals("Roan Weir", user("roan").displayName)

        tap("Change username")
        type("roany", "roan-password")
        tap("Save")
        rule.waitForText("Your username is now @roany. Sign in with it.", 60_000)
        rule.waitForText("Welcome back")
        type("roany", "roan-password")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        assertEquals("roany", rule.vm().me!!.username)
        assertEquals(SignInMode.SignIn, rule.vm().signInMode)   // the vault opened under the new name's keys
    }

    /** J120, J132: a wrong current password is refused; the right one changes it, and the line saying so goes when tapped. */
    @Test fun passwordWrongOnceThenChanged() {
        rule.signIn("rory")
        openSettings()
        tap("Change password")
        type("not-my-password", "rory-new-password", "rory-new-password")
        tap("Save")
        rule.waitForText("Wrong password", 60_000)
        type("rory-password", "rory-new-password", "rory-new-password")
        tap("Save")
        val done = "Password changed. Your other devices were signed out."
        see(done)
        assertTrue(synchronized(server.state) { server.state.passwordOk(user("rory"), "rory-new-password") })
        tap(done)
        rule.until { rule.texts().none { it == done } }
    }

    /** J121: preset 6, then preset 11, then a photo from the gallery, each drawn in turn in the header; then none. */
    @Test fun profilePhoto() {
        rule.signIn("ruth")
        openSettings()
        rule.until { rule.vm().avatarPresets.size == 12 }
        fun header(color: Int) = rule.until { rule.drawsLeftOf(rule.onAllNodesWithText("@ruth", useUnmergedTree = true)[0], color) }
        for ((preset, color) in listOf(6 to Color.rgb(30, 136, 229), 11 to Color.rgb(117, 117, 117))) {
            tap("Change photo")
            rule.onAllNodes(hasScrollToIndexAction()).onLast().onChildren().filter(hasClickAction())[preset - 1].performClick()
            val url = "/static/avatarpreset-%02d.png".format(preset)
            rule.until { user("ruth").avatarUrl == url }
            rule.until { rule.vm().me!!.avatarUrl == BASE + url }
            header(color)
        }

        val photo = File(rule.activity.cacheDir, "me.jpg").apply { writeBytes(jpeg(Color.MAGENTA)) }
        tap("Change photo")
        tap("Choose a photo from the gallery")
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.until(60_000) { user("ruth").avatarUrl?.startsWith("/avatars/") == true }
        val jpeg = synchronized(server.state) { server.state.blobs[user("ruth").avatarUrl]!! }
        assertEquals(0xD8.toByte(), jpeg[1])
        header(Color.MAGENTA)

        tap("Change photo")
        tap("Remove")
        rule.until { user("ruth").avatarUrl == null && rule.vm().me!!.avatarUrl == null }
    }

    /** J30: the account is deleted with its password, and the app is signed out. */
    @Test fun deleteAccount() {
        rule.signIn("reza")
        val id = rule.vm().me!!.id
        openSettings()
        tap("Delete account")
        type("reza-password")
        tap("Delete account")
        rule.until(60_000) { !rule.vm().signedIn }
        assertNull(synchronized(server.state) { server.state.userById(id) })
        rule.waitForText("Welcome back")
    }

    /** J125, J123, J124, J129: who sees my last seen, the lock delay (kept in the vault), notifications, and what the phone holds. */
    @Test fun privacyLockNotificationsAndStorage() {
        rule.signIn("rafe")
        openSettings()
        tap("Last seen and online")
        rule.onAllNodes(hasText("Nobody") and hasClickAction())[0].performClick()
        rule.until { user("rafe").lastSeenPrivacy == "nobody" }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        tap("Change")
        tap("5 minutes")
        see("Lock after leaving the app for: 5 minutes")
        var kept: Long? = null
        rule.until {
            rule.vm().viewModelScope.launch { kept = Session.vault!!.get('k', "settings")?.let { JSONObject(String(it.data)).getLong("lockMs") } }
            kept == 300_000L
        }

        val device = synchronized(server.state) { server.state.devices.values.last { it.userId == rule.vm().me!!.id } }
        rule.until { rule.vm().pushOn }
        tap("Turn off")
        see("Off.")
        rule.until { synchronized(server.state) { device.fcmToken == null } }
        tap("Turn on")
        rule.until { synchronized(server.state) { device.fcmToken != null } }

        tap("Recount")
        val line = Regex("Files with your messages, keys or contacts on this phone: (\\d+)")
        fun stored() = rule.texts().firstNotNullOf { line.find(it) }.groupValues[1].toInt()
        val before = stored()
        File(rule.activity.filesDir, "trace.bin").writeBytes(ByteArray(8))
        tap("Recount")
        rule.until { stored() == before + 1 }
    }

    /** J126, J131, J128: the language, the about links, and removing a linked device. */
    @Test fun languageAboutAndDevices() {
        rule.signIn("ryan")
        val me = rule.vm().me!!.id
        val other = synchronized(server.state) {
            Device(server.state.newDeviceId(), me, 7, "key", JSONObject(), "Old tablet", "android").also { server.state.devices[it.id] = it }
        }
        openSettings()
        try {
            tap("Language")
            tap("Español")
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("Ajustes")
        } finally {
            I18n.set(rule.activity, "en")
        }

        tap("About")
        tap("Terms of service")
        assertEquals("$BASE/terms.html", shadowOf(rule.activity).nextStartedActivity.data.toString())
        tap("Privacy policy")
        assertEquals("$BASE/privacy.html", shadowOf(rule.activity).nextStartedActivity.data.toString())
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        tap("Linked devices")
        rule.waitForText("Old tablet")
        rule.waitForText("This phone")
        tap("Remove")
        rule.onAllNodes(hasText("Remove") and hasClickAction()).onLast().performClick()
        rule.until { synchronized(server.state) { other.revoked } }
        rule.until { rule.texts().none { it == "Old tablet" } }
    }
}
