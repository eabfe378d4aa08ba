package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.obrafen.stub.areFriends
import com.obrafen.stub.blocked
import com.obrafen.stub.chatBetween
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import android.os.SystemClock
import android.view.MotionEvent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.test.assertIsDisplayed

/** Finding people, friend requests both ways, and the friends list (J79 to J84, J36), two accounts. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** Signs [me] in on this phone and opens the friends page from the sidebar. */
    private fun friendsPage(me: Person) {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.openCommunity()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(me.name)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("${me.name}-password")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        rule.online()
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Friends") and hasClickAction()).performClick()
        rule.waitForText("Requests")
    }

    private fun search(q: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(q)
        rule.vm().searchPerson(q)   // the search icon and the keyboard's search key do the same
    }

    private fun id(p: Person) = synchronized(server.state) { server.state.userByName(p.name)!!.id }

    /** J79, J80, J83: a name no one has, then a real one, a request, and taking it back; then
     *  someone blocks me just after I found them, and a new request is refused with the server's reason. */
    @Test fun findRequestAndCancel() {
        val me = Person("rita"); val hal = Person("hal")
        friendsPage(me)
        search("nobody-here")
        rule.waitForText("No one is called @nobody-here.")
        search("hal")
        rule.onNode(hasText("Add friend") and hasClickAction()).performClick()
        rule.waitForText("Request sent to Hal.")
        assertEquals(1, synchronized(server.state) { server.state.friendRequests.values.count { it.from == id(me) && it.to == id(hal) } })
        rule.tap("Cancel")   // once the outgoing requests are fetched again
        rule.until { rule.vm().outgoing.isEmpty() }
        assertTrue(synchronized(server.state) { server.state.friendRequests.values.none { it.from == id(me) } })
        val ned = Person("ned")
        search("ned")
        rule.waitForText("@ned")
        ned.call("POST", "/api/chat/block/${id(me)}")
        rule.onNode(hasText("Add friend") and hasClickAction()).performClick()
        rule.waitForText("You can't add this person")
        assertTrue(synchronized(server.state) { server.state.friendRequests.values.none { it.from == id(me) } })
    }

    /** J82: requests that arrive while the page is open; one is tapped as two more come in, before
     *  the page is composed again (a tap lays the page out first), and one of those is declined. */
    @Test fun acceptRequest() {
        val me = Person("ivy"); val jon = Person("jon")
        friendsPage(me)
        jon.call("POST", "/api/friends/requests", JSONObject().put("username", "ivy"))
        rule.waitForText("Jon")   // pushed as friends_changed, then the page reloads
        val accept = rule.onNode(hasText("Accept") and hasClickAction()).fetchSemanticsNode().boundsInWindow.center
        for (p in listOf(Person("kay"), Person("leo"))) p.call("POST", "/api/friends/requests", JSONObject().put("username", "ivy"))
        // The pushes reach the phone and the lists are fetched again; then the finger comes down.
        val end = System.nanoTime() + 20_000_000_000
        while (rule.vm().incoming.size < 3 && System.nanoTime() < end) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        val window = rule.activity.window.decorView
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val t = SystemClock.uptimeMillis()
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, action, accept.x, accept.y, 0))
        }
        rule.waitForText("You and Jon are friends now.")
        rule.waitForText("Leo")
        rule.onAllNodes(hasText("Decline") and hasClickAction())[0].performClick()
        rule.until { rule.vm().incoming.size == 1 }
        assertTrue(synchronized(server.state) { server.state.areFriends(id(me), id(jon)) })
        assertEquals(1, synchronized(server.state) { server.state.friendRequests.values.count { it.to == id(me) } })
    }

    /** J84, J36: a friend's chat is made and opened; then the friend is removed, another blocked. */
    @Test fun friendsListMessageRemoveBlock() {
        val me = Person("kim"); val lou = Person("lou"); val max = Person("max")
        for (p in listOf(lou, max)) {
            p.call("POST", "/api/friends/requests", JSONObject().put("username", "kim"))
            val req = synchronized(server.state) { server.state.friendRequests.values.single { it.from == id(p) } }
            me.call("POST", "/api/friends/requests/${req.id}/accept")
        }
        friendsPage(me)
        rule.waitForText("Lou")
        rule.onNodeWithText("Lou").performClick()
        rule.until { rule.vm().openConversation != null }
        val chat = synchronized(server.state) { server.state.chatBetween(id(me), id(lou)) }
        assertNotNull(chat)
        assertEquals(chat!!.id, rule.vm().openConversation!!.id)

        rule.vm().closeChat()   // back from the chat
        rule.vm().peopleOpen = true
        rule.waitForText("@lou")
        rule.hold("@lou")
        rule.waitForText("Remove friend")
        rule.onNodeWithText("Remove friend").performClick()
        rule.onNode(hasText("Remove") and hasClickAction()).performClick()
        rule.waitForText("Lou was removed from your friends.")
        assertTrue(synchronized(server.state) { !server.state.areFriends(id(me), id(lou)) })

        rule.hold("@max")
        rule.waitForText("Block")
        rule.onNodeWithText("Block").performClick()
        rule.onNode(hasText("Block") and hasClickAction()).performClick()
        rule.waitForText("Max is blocked.")
        assertTrue(synchronized(server.state) { server.state.blocked(id(me), id(max)) })
        // Max, blocked, can no longer ask to be friends; the server's reason is what the app would show.
        val refused = runCatching { max.call("POST", "/api/friends/requests", JSONObject().put("username", "kim")) }
        assertTrue(refused.exceptionOrNull()!!.message!!.endsWith("403"))
    }

    /** Signs [me] in and opens the settings from the sidebar. */
    private fun settings(me: Person) {
        friendsPage(me)
        rule.vm().peopleOpen = false
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        rule.scrollToText("Log out")
        rule.waitForText("Log out")
    }

    /** J86: the invite page shows my link and its QR code; "Copy link", scrolled to on a small screen, puts the link on the clipboard. */
    @Config(qualifiers = "w320dp-h420dp")
    @Test fun invitePage() {
        val me = Person("sue")
        settings(me)
        rule.vm().openSettings("invite")   // what the "Invite friends" row does
        rule.waitForText(TestServer.server.url + "/u/sue")
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Invite friends")).assertExists()
        rule.tap("Copy link")
        rule.onNode(hasText("Copied")).assertIsDisplayed()
        val clip = rule.activity.getSystemService(android.content.ClipboardManager::class.java)!!
        rule.until { clip.primaryClip?.getItemAt(0)?.text?.toString() == TestServer.server.url + "/u/sue" }
    }

    /** J85: someone I blocked is listed, and Unblock lifts the block on the server. */
    @Test fun blockedPage() {
        val me = Person("tom"); val una = Person("una")
        me.call("POST", "/api/chat/block/${id(una)}")
        settings(me)
        rule.vm().openSettings("blocked")   // what the "Blocked people" row does
        rule.waitForText("@una")
        rule.onNode(hasText("Unblock") and hasClickAction()).performClick()
        rule.waitForText("You have not blocked anyone.")
        assertTrue(synchronized(server.state) { !server.state.blocked(id(me), id(una)) })
    }
}
