package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import androidx.lifecycle.Lifecycle
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import com.obrafen.stub.activeDevices

/** The account gate of the messenger (J11, J19, J23), from the face against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Before fun community() {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.openCommunity()
    }

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    private fun signIn(user: String, pass: String) {
        field(0).performTextReplacement(user)
        field(1).performTextReplacement(pass)
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    /** J23 then J19: a new account is created and signed in, with this phone registered. */
    @Test fun createAccountAndSignIn() {
        rule.onNodeWithText("Create an account").performClick()
        rule.waitForText("Create account")
        field(0).performTextInput("alice")
        field(2).performTextInput("correct horse")
        field(3).performTextInput("correct horse")
        rule.onNode(hasText("Create account") and hasClickAction()).performScrollTo().performClick()
        rule.until(60_000) { rule.vm().signedIn }
        rule.waitForText("No chats yet.")
        val user = synchronized(server.state) { server.state.userByName("alice") }
        assertNotNull(user)
        assertEquals(user!!.id, rule.vm().me!!.id)
        assertTrue(synchronized(server.state) { server.state.activeDevices(user.id) }.isNotEmpty())
    }

    /** J19: a wrong password is refused with the server's reason; the right one signs in. */
    @Test fun wrongPasswordThenRight() {
        runBlocking { Api.register("bob", "bob-password", "Bob", null) }
        signIn("bob", "not-his-password")
        rule.until(60_000) { rule.vm().signInError != null }
        rule.waitForText(rule.vm().signInError!!)
        field(1).performTextInput("bob-password")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        assertEquals("bob", rule.vm().me!!.username)
    }

    /** After a sign-in, this phone's session is bound to its registered device and pushes reach it. */
    private fun boundToThisPhone() {
        rule.until(60_000) { rule.vm().pushOn }
        val me = rule.vm().me!!.id
        synchronized(server.state) { assertTrue(server.state.tokens[Session.token]!!.deviceId in server.state.activeDevices(me).map { it.id }) }
    }

    /** J26, E4: away longer than the grace period locks; signing in again unlocks, and messages still arrive. */
    @Test fun lockWhenAwayAndUnlock() {
        runBlocking { Api.register("erin", "erin-password", "Erin", null) }
        signIn("erin", "erin-password")
        rule.until(60_000) { rule.vm().signedIn }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMillis(rule.vm().lockGraceMs + 1_000))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.until { !rule.vm().signedIn }
        rule.waitForText("Welcome back")
        signIn("erin", "erin-password")
        rule.until(60_000) { rule.vm().signedIn }
        boundToThisPhone()
        val peer = Peer("ezra")
        val conv = peer.run { Api.createConversation("erin") }
        peer.run { peer.engine.sendText(conv, rule.vm().me!!.id, "still here") }
        rule.waitForText("still here")
    }

    /** J28 and push: after sign-in this phone's push token reaches the server, and every
     *  12 hours the session token is renewed while the old one keeps working. */
    @Test fun pushAndTokenRefresh() {
        runBlocking { Api.register("frank", "frank-password", "Frank", null) }
        signIn("frank", "frank-password")
        rule.until(60_000) { rule.vm().signedIn && rule.vm().pushOn }
        val first = Session.token!!
        val device = synchronized(server.state) { server.state.activeDevices(rule.vm().me!!.id).single() }
        assertNotNull(device.fcmToken)
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS)
        rule.until { Session.token != first }
        assertEquals("frank", runBlocking { Api.me() }.username)
        Session.token = first
        assertEquals("frank", runBlocking { Api.me() }.username)
    }

    /** B1, J27: the live connection carries the server's word that this session ended; the phone
     *  locks, forgets its saved sign-in and says why. */
    @Test fun signedOutByTheServer() {
        runBlocking { Api.register("gina", "gina-password", "Gina", null) }
        signIn("gina", "gina-password")
        rule.until(60_000) { rule.vm().signedIn }
        val id = rule.vm().me!!.id
        rule.until { synchronized(server.state) { server.state.hub.isUserOnline(id) } }
        synchronized(server.state) { server.state.revokeTokens("password changed") { it.userId == id } }
        rule.waitForText("This phone was signed out of your account.")
        assertTrue(!rule.vm().signedIn)
    }

    /** J20: the account is open on another phone; this one asks, and signs that one out. */
    @Test fun linkReplacingTheOtherPhone() {
        runBlocking { Api.register("ivan", "ivan-password", "Ivan", null) }
        val other = synchronized(server.state) {   // the other phone, already registered
            val st = server.state
            com.obrafen.stub.Device(st.newDeviceId(), st.userByName("ivan")!!.id, 7, "other-key",
                org.json.JSONObject().put("keyId", 1).put("publicKey", "k").put("signature", "s"), "Pixel", "android")
                .also { st.devices[it.id] = it }
        }
        signIn("ivan", "ivan-password")
        rule.waitForText("Sign out other devices?", 60_000)
        rule.onNodeWithText("Sign out others").performClick()
        rule.until(60_000) { rule.vm().signedIn }
        assertTrue(other.revoked)
        assertEquals(1, synchronized(server.state) { server.state.activeDevices(other.userId) }.size)
    }

    /** An account whose chats were kept under [first] and whose password is now [second]. */
    private fun movedAccount(name: String, first: String, second: String): String {
        runBlocking { Api.register(name, first, name, null) }
        signIn(name, first)
        rule.until(60_000) { rule.vm().signedIn }
        val oldVault = synchronized(server.state) { server.state.vaults[rule.vm().me!!.id]!!.vaultId }
        synchronized(server.state) { server.state.userByName(name)!!.let { it.passHash = server.state.hash(second, it.salt) } }
        rule.vm().lock()
        signIn(name, second)
        rule.waitForText("Previous password or passphrase", 60_000)
        return oldVault
    }

    /** J21: the previous password opens the chats and moves them to the new password's keys. */
    @Test fun previousPassword() {
        val oldVault = movedAccount("kate", "kate-first-pw", "kate-second-pw")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("kate-first-pw")
        rule.onNode(hasText("Open my chats") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        val v = synchronized(server.state) { server.state.vaults[rule.vm().me!!.id]!! }
        assertTrue(v.vaultId != oldVault && v.version == 2)
        boundToThisPhone()
    }

    /** J22: starting again, confirmed twice, replaces the chats' vault with a new one. */
    @Test fun startAgain() {
        val oldVault = movedAccount("liam", "liam-first-pw", "liam-second-pw")
        rule.onNodeWithText("Start again", substring = true).performClick()
        rule.onNodeWithText("Yes, start again").performClick()
        // The new vault no longer knows this phone's earlier registration, so it is asked about.
        rule.waitForText("Sign out other devices?", 60_000)
        rule.onNodeWithText("Sign out others").performClick()
        rule.until(60_000) { rule.vm().signedIn }
        val v = synchronized(server.state) { server.state.vaults[rule.vm().me!!.id]!! }
        assertTrue(v.vaultId != oldVault && v.version == 1)
    }

    /** J16, J29: the settings overlay opens from the messenger; "Log out" ends the session and
     *  takes this phone's push token off the server. */
    @Test fun settingsAndLogout() {
        runBlocking { Api.register("mia", "mia-password", "Mia", null) }
        signIn("mia", "mia-password")
        rule.until(60_000) { rule.vm().signedIn && rule.vm().pushOn }
        val device = synchronized(server.state) { server.state.activeDevices(rule.vm().me!!.id).single() }
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        rule.scrollToText("Log out")
        rule.until { rule.onAllNodes(hasText("Log out") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasText("Log out") and hasClickAction()).performClick()
        rule.until(20_000) { !rule.vm().signedIn }
        rule.waitForText("Welcome back")
        assertEquals(null, synchronized(server.state) { device.fcmToken })
        signIn("mia", "mia-password")   // again on this phone
        boundToThisPhone()
    }

    /** J23: a taken username is reported, and no second account is made. */
    @Test fun takenUsername() {
        runBlocking { Api.register("carol", "carol-password", "Carol", null) }
        rule.onNodeWithText("Create an account").performClick()
        rule.waitForText("Create account")
        field(0).performTextInput("carol")
        rule.waitForText("That username is taken")
        field(2).performTextInput("another-pass")
        field(3).performTextInput("another-pass")
        rule.onNode(hasText("Create account") and hasClickAction()).performScrollTo().performClick()
        rule.until(20_000) { rule.vm().signUpError != null }
        assertEquals("That username is taken", rule.vm().signUpError)
        assertTrue(!rule.vm().signedIn)
    }
}

/** J24: the e-mailed code verifies the address, and the account is made with its ticket. */
@RunWith(RobolectricTestRunner::class)
class EmailSignUpTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test fun emailCode() {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.openCommunity()
        rule.onNodeWithText("Create an account").performClick()
        rule.onNodeWithText("Continue with email", substring = true).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("dave@example.org")
        rule.onNode(hasText("Send code") and hasClickAction()).performClick()
        rule.waitForText("We sent a 6-digit code to dave@example.org.")
        val code = server.state.lastEmailCode("dave@example.org")!!
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(code)
        rule.onNode(hasText("Verify") and hasClickAction()).performClick()
        rule.waitForText("Email verified: dave@example.org")
        assertTrue(rule.vm().signUpGoogle!!.viaEmail)
    }
}

/** J25: "Continue with Google" goes out to the browser; its return link brings a verified identity. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignUpTest {
    private val server = TestServer.server.also { com.obrafen.stub.SignupConfig.google = true }

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @After fun off() { com.obrafen.stub.SignupConfig.google = false }

    @Test fun google() {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.openCommunity()
        rule.onNodeWithText("Create an account").performClick()
        rule.onNodeWithText("Continue with Google", substring = true).performClick()
        val out = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        // The browser: follow the sign-in service to the app's return link, and open it.
        val back = okhttp3.OkHttpClient.Builder().followRedirects(false).build()
            .newCall(okhttp3.Request.Builder().url(out.data.toString()).build()).execute()
            .use { it.header("Location")!! }
        rule.activityRule.scenario.onActivity {   // a running singleTop activity gets it as a new intent
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        }
        rule.waitForText("Google verified google.user@example.org")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("henry")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("henry-password")
        rule.onAllNodes(hasSetTextAction())[3].performTextInput("henry-password")
        rule.onNode(hasText("Create account") and hasClickAction()).performScrollTo().performClick()
        rule.until(60_000) { rule.vm().signedIn }
        assertEquals("henry", rule.vm().me!!.username)
    }
}
