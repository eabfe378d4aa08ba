package com.obrafen.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.File

/** Media, stickers and forwards in groups, the group photo, and history for new members, between this
 *  phone and other people's own group clients through the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupMediaTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)




    /** A group of me and [peers], made here and open, with [name]; its id. */
    private fun group(name: String, vararg peers: Peer): Int {
        peers.forEach { rule.befriend(it) }
        rule.vm().createGroup(name, peers.map { it.name })
        rule.until { rule.vm().groupOpen != null }
        val gid = rule.vm().groupOpen!!
        rule.waitForText("${peers.size + 1} members")
        return gid
    }

    private fun groupCount(gid: Int, kind: String? = null) =
        synchronized(server.state) { server.state.groups[gid]!!.messages.count { kind == null || it.kind == kind } }

    /** J91: a photo, a document, a sticker and a voice note reach the other member; their sticker
     *  shows here; a photo someone sent me 1:1 is forwarded into the group and reaches them too. */
    @Test fun mediaStickerAndForward() {
        val quin = Peer("quin")
        rule.signIn("pia")
        val gid = group("Trip", quin)
        val me = rule.vm().profileId
        val dir = rule.activity.cacheDir

        rule.pick("Photo or video", File(dir, "lake.jpg").apply { writeBytes(jpeg(Color.BLUE)) })
        rule.waitForText("View once")
        rule.onAllNodes(hasContentDescription("Send")).onLast().performClick()
        rule.until(60_000) { rule.vm().groupMessages.any { it.media?.isImage() == true && it.serverId != null } }
        val doc = "%PDF-1.4 the route".toByteArray()
        rule.pick("Document", File(dir, "route.pdf").apply { writeBytes(doc) })
        rule.until(60_000) { rule.vm().groupMessages.any { it.media?.name == "route.pdf" && it.serverId != null } }
        rule.until { rule.vm().pendingSends.isEmpty() }

        rule.sendFirstSticker()
        rule.until { rule.vm().groupMessages.any { it.type == "sticker" && it.serverId != null } }
        rule.until { rule.onAllNodes(hasContentDescription("heart-pals/happy")).fetchSemanticsNodes().isNotEmpty() }
        val audio = ByteArray(1800) { (it % 89).toByte() }
        rule.runOnUiThread { rule.vm().sendVoice(Recorded(audio, 1_200), null) }
        rule.until(30_000) { rule.vm().groupMessages.any { it.type == "voice" && it.serverId != null } }

        rule.until { groupCount(gid, "msg") == 4 }
        val got = quin.run { quin.groups.receive(gid); quin.engine.store.history(GroupEngine.convOf(gid)) }.filter { it.from == me }
        assertEquals(4, got.size)
        val voice = got.single { it.type == "voice" }.media!!
        assertEquals(1_200L, voice.durationMs)
        val photo = got.single { it.media?.isImage() == true }.media!!
        val file = got.single { it.media?.name == "route.pdf" }.media!!
        assertEquals("heart-pals/happy", got.single { it.type == "sticker" }.text)
        val (pb, fb) = quin.run {
            MediaTransfer.download(photo.url, photo.key, legacyIv = photo.iv) to MediaTransfer.download(file.url, file.key, legacyIv = file.iv)
        }
        assertTrue(fb.contentEquals(doc))
        assertTrue(quin.run { MediaTransfer.download(voice.url, voice.key, legacyIv = voice.iv) }.contentEquals(audio))
        val b = BitmapFactory.decodeByteArray(pb, 0, pb.size)
        assertTrue("the photo is the blue one", Color.blue(b.getPixel(b.width / 2, b.height / 2)) > 200)

        // Their sticker shows here.
        quin.run { quin.groups.sendSticker(gid, "heart-pals", "happy") }
        rule.until { rule.vm().groupMessages.any { it.type == "sticker" && it.from == quin.id } }

        // A photo Quin sent me 1:1, forwarded from that chat into the group.
        val conv = quin.run { Api.createConversation("pia") }
        val p = ImageTools.prepare(jpeg(Color.RED))
        quin.run { quin.engine.sendFile(conv, me, ByteArrayInputStream(p.jpeg), p.jpeg.size.toLong(), "hill.jpg", "image/jpeg", "The hill", p.thumb, p.w, p.h) }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until { rule.vm().groupOpen == null }
        rule.until { rule.vm().conversations.any { it.id == conv } }
        rule.vm().openChat(conv)
        rule.waitForText("📷 The hill")
        rule.hold("📷 The hill")
        rule.press("Forward")
        rule.onAllNodesWithText("Trip").onLast().performClick()
        rule.press("Forward to 1")
        rule.until(60_000) { rule.vm().groupOpen == gid && rule.vm().groupMessages.any { it.media?.name == "hill.jpg" && it.forwarded && it.serverId != null } }
        rule.until { groupCount(gid, "msg") == 6 }
        val fwd = quin.run { quin.groups.receive(gid); quin.engine.store.history(GroupEngine.convOf(gid)) }.single { it.media?.name == "hill.jpg" }
        assertTrue(fwd.forwarded)
        assertEquals("The hill", fwd.text)
        assertTrue(quin.run { MediaTransfer.download(fwd.media!!.url, fwd.media!!.key, legacyIv = fwd.media!!.iv) }.contentEquals(p.jpeg))
    }

    /** J95: as admin I give the group a photo from the gallery, which its header and the chats list draw, and then take
     *  it away; the other member's phone sees each (the photo sealed in the group's state). A file that is no picture is
     *  refused. A photo another admin sets draws in my list too. */
    @Test fun setAndRemoveGroupPhoto() {
        val rhea = Peer("rhea")
        rule.signIn("saul")
        val gid = group("Rowers", rhea)
        rule.onAllNodesWithText("Rowers").onLast().performClick()
        rule.waitForText("Group info")
        val states = groupCount(gid, "state")

        fun choose(name: String, bytes: ByteArray) {
            rule.onNodeWithContentDescription("Group photo").performClick()
            rule.waitForText("Choose a photo from the gallery")
            rule.press("Choose a photo from the gallery")
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            val f = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        choose("oar.jpg", jpeg(Color.GREEN))
        rule.until(60_000) { groupCount(gid, "state") == states + 1 }
        rule.until { rule.vm().groups.singleOrNull { it.id == gid }?.picture != null }
        choose("oar.txt", "not a picture".toByteArray())
        rule.waitForText("This picture cannot be read")
        val pic = rhea.run { rhea.groups.receive(gid); rhea.groups.state(gid)?.picture }!!
        assertEquals("Rowers", rhea.groups.state(gid)?.name)
        val bytes = rhea.run { MediaTransfer.download(pic.url, pic.key, legacyIv = pic.iv) }
        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue("the photo is the green one", Color.green(b.getPixel(b.width / 2, b.height / 2)) > 200)
        // The group's header, then the chats list, draw the photo.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.until { rule.drawsLeftOf(rule.onAllNodesWithText("Rowers", useUnmergedTree = true).onLast(), Color.GREEN) }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.until { rule.vm().groupOpen == null }
        rule.until { rule.drawsLeftOf(rule.onAllNodesWithText("Rowers", useUnmergedTree = true).onLast(), Color.GREEN) }
        // As a member, of Rhea's group whose photo she sets with the app's own steps.
        val other = rhea.run { rhea.groups.create("Scullers", listOf("saul")) }
        // My phone takes the group in before Rhea's next turn, which swaps the session it would write with.
        rule.until(60_000) { rule.vm().groups.any { it.id == other && it.name == "Scullers" } }
        val f = File(rule.activity.cacheDir, "scull.jpg").apply { writeBytes(jpeg(Color.MAGENTA)) }
        rhea.run { setGroupPicture(rhea.groups, other, Uri.fromFile(f), rhea.engine, rule.activity.application, rule.vm()) }
        rule.until(60_000) { rule.drawsLeftOf(rule.onAllNodesWithText("Scullers", useUnmergedTree = true).onLast(), Color.MAGENTA) }

        rule.onAllNodesWithText("Rowers").onLast().performClick()
        rule.until { rule.vm().groupOpen == gid }
        rule.onAllNodesWithText("Rowers").onLast().performClick()
        rule.waitForText("Group info")
        rule.onNodeWithContentDescription("Group photo").performClick()
        rule.press("Remove photo")
        rule.until(60_000) { groupCount(gid, "state") == states + 2 }
        rule.until { rule.vm().groups.singleOrNull { it.id == gid }?.let { it.picture == null } == true }
        rhea.run { rhea.groups.receive(gid) }
        assertEquals(null, rhea.groups.state(gid)?.picture)
        assertEquals("Rowers", rhea.groups.state(gid)?.name)
    }

    /** J104: a member added later reads the messages from before. Umar's group shares its last 25 messages;
     *  Vera, whom he adds, asks for them and this phone answers in the background (G21). Then I, made admin,
     *  share the last 100 from the info screen, add Wren, and my phone gives them to her at once. */
    @Test fun historyForNewMembers() {
        val umar = Peer("umar")
        val vera = Peer("vera")
        val wren = Peer("wren")
        rule.signIn("tess")
        val me = rule.vm().profileId
        val gid = umar.run { umar.groups.create("Choir", listOf("tess")).also { umar.groups.setHistoryCount(it, 25); umar.groups.sendText(it, "Rehearsal at six", null) } }
        rule.until { rule.vm().groups.any { it.id == gid && it.name == "Choir" } }
        rule.vm().openGroup(gid)
        rule.waitForText("Rehearsal at six")
        rule.composer().performTextInput("I will bring the music")
        rule.sendButton()
        rule.until { rule.vm().groupMessages.any { it.text == "I will bring the music" && it.serverId != null } }

        umar.run { umar.groups.addMembers(gid, listOf("vera")) }
        vera.run { vera.groups.receive(gid) }   // nothing here yet: Vera's phone asks for the history
        rule.until { synchronized(server.state) { server.state.groupDirect.any { it.toUserId == vera.id && it.kind == "history" } } }
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.historyRequests.isEmpty() } }
        val seen = vera.run { vera.groups.receive(gid); vera.engine.store.history(GroupEngine.convOf(gid)) }
        assertEquals(listOf("Rehearsal at six" to umar.id, "I will bring the music" to me), seen.sortedBy { it.ts }.map { it.text to it.from })

        umar.run { umar.groups.setRole(gid, me, "admin") }
        rule.onAllNodesWithText("Choir").onLast().performClick()
        rule.waitForText("Group info")
        rule.until { rule.vm().groupInfo?.role == "admin" }
        rule.tap("History for new members")
        rule.tap("Last 100 messages")
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.historyCount } == 100 }
        rule.vm().addGroupMembers(listOf("wren"))
        rule.until { synchronized(server.state) { server.state.groupDirect.any { it.toUserId == wren.id && it.kind == "history" } } }
        val got = wren.run { wren.groups.receive(gid); wren.engine.store.history(GroupEngine.convOf(gid)) }
        assertEquals(listOf("Rehearsal at six", "I will bring the music"), got.sortedBy { it.ts }.map { it.text })
        assertEquals("Choir", wren.groups.state(gid)?.name)   // my welcome, as the admin
        assertTrue(synchronized(server.state) { server.state.groups[gid]!!.historyRequests.isEmpty() })
    }
}
