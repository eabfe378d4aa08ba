package com.obrafen.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import com.obrafen.stub.StubServer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** One stub server for the whole test run, with the app pointed at it. */
object TestServer {
    val server: StubServer by lazy { StubServer.start().also { point(it.url) } }

    fun point(url: String) {
        BASE = url
        WallpaperApi.BASE_URL = url
        WP_BASE = url
    }
}

/** The lifecycle library keeps the first Application it meets in a static factory for the whole
 *  run, so later tests' view models would get an earlier test's; each test starts from its own, as
 *  a phone has one. Goes before the compose rule. */
class FreshApplication : org.junit.rules.ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

typealias MainRule = AndroidComposeTestRule<*, MainActivity>

fun MainRule.vm(): AppViewModel = ViewModelProvider(activity)[AppViewModel::class.java]

/** Waits for [cond], running the main looper meanwhile (where the app's coroutines resume, and
 *  where its delays need the looper's clock to move). The wait's own clock is the looper's, so it
 *  goes on until [ms] of real time have passed too, for work on other threads (files, HTTP). */
fun MainRule.until(ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.nanoTime() + ms * 1_000_000
    while (true) {
        try {
            return waitUntil(ms) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); cond() }
        } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
            if (System.nanoTime() > end) throw e
        }
    }
}

/** Scrolls the list on top (the settings, over the shell) until [text] is in it. */
fun MainRule.scrollToText(text: String) =
    until { runCatching { onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess }

fun MainRule.waitForText(text: String, ms: Long = 20_000) =
    until(ms) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** A long press on the text, with the main looper's clock moving while the finger is down. */
fun MainRule.hold(text: String) {
    val node = onAllNodes(hasText(text), useUnmergedTree = true).onLast()   // the topmost, when a list behind shows it too
    node.performTouchInput { down(center) }
    repeat(50) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); mainClock.advanceTimeBy(16) }
    node.performTouchInput { up() }
}

/** From the wallpaper face: the header's menu, then "Community", until its sign-in shows. */
fun MainRule.openCommunity() {
    onAllNodes(hasClickAction())[0].performClick()
    onNodeWithText("Community").performClick()
    waitForText("Welcome back")
}

/** The wallpaper grid (the category row scrolls too, sideways). */
fun MainRule.grid(): SemanticsNodeInteraction {
    val all = onAllNodes(hasScrollToIndexAction())
    return all.fetchSemanticsNodes().indices.map { all[it] }.maxBy { it.fetchSemanticsNode().boundsInRoot.height }
}

/** Every text on screen, top to bottom. */
fun MainRule.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** The window as it draws now (only with `@GraphicsMode(NATIVE)`). */
fun MainRule.drawn(): Bitmap {
    val v = activity.window.decorView
    return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(android.graphics.Canvas(it)) }
}

/** Whether a pixel near [color] is drawn left of [node], on the line through its middle: where a row's picture sits. */
fun MainRule.drawsLeftOf(node: SemanticsNodeInteraction, color: Int): Boolean {
    val b = node.fetchSemanticsNode().boundsInWindow
    val bmp = drawn()
    fun near(p: Int) = listOf(16, 8, 0).all { s -> Math.abs((p shr s and 255) - (color shr s and 255)) < 40 }
    return (0 until b.left.toInt()).any { x -> near(bmp.getPixel(x, b.center.y.toInt())) }
}

/** Draws the window into target/screens/<name>.png. */
fun MainRule.screenshot(name: String): File {
    val bmp = drawn()
    val f = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
    FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

fun MainRule.signIn(name: String) {
    runBlocking { Api.register(name, "$name-password", name.replaceFirstChar { it.uppercase() }, null) }
    waitForText("WALLPAPER OF THE DAY", 60_000)
    openCommunity()
    signInAgain(name)
}

/** Signs [name] in on the sign-in form that shows, and waits until [online]. */
fun MainRule.signInAgain(name: String) {
    onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
    onAllNodes(hasSetTextAction())[1].performTextReplacement("$name-password")
    onNode(hasText("Sign in") and hasClickAction()).performClick()
    until(60_000) { vm().signedIn }
    until(60_000) { vm().me?.notificationMode != null }   // the settings read after signing in
    online()
}

/** Waits for the app's live connection: what others do before it is up reaches this phone only when a page is read again. */
fun MainRule.online() =
    until(60_000) { vm().engine?.let { e -> synchronized(TestServer.server.state) { TestServer.server.state.hub.isOnline(e.deviceId) } } == true }

fun MainRule.composer() = onAllNodes(hasSetTextAction())[0]
fun MainRule.sendButton() = onNode(androidx.compose.ui.test.hasContentDescription("Send")).performClick()

/** Taps the control showing [text], scrolling a list to it first when it is not composed yet, and
 *  waiting for it when it comes after a read (a dialog). */
fun MainRule.tap(text: String) {
    val target = hasText(text) and hasClickAction()
    until {
        onAllNodes(target).fetchSemanticsNodes().isNotEmpty() || runCatching {
            onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
        }.isSuccess && onAllNodes(target).fetchSemanticsNodes().isNotEmpty()
    }
    onNode(target).run { runCatching { performScrollTo() }; performClick() }
}

/** A new process: back to the wallpaper face, then the view model and the in-memory session are
 *  gone and the activity starts again. */
fun MainRule.restart() {
    while (onAllNodes(hasText("WALLPAPER OF THE DAY")).fetchSemanticsNodes().isEmpty()) {
        runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        waitForIdle()
    }
    @Suppress("UNCHECKED_CAST") val scenario = (activityRule as androidx.test.ext.junit.rules.ActivityScenarioRule<MainActivity>).scenario
    scenario.onActivity { it.viewModelStore.clear() }
    Session.wipe()
    scenario.recreate()
    waitForText("WALLPAPER OF THE DAY", 60_000)
}

/** [peer] asks me to be friends and I accept. */
fun MainRule.befriend(peer: Peer) {
    peer.run { Api.sendFriendRequest(vm().me!!.username) }
    until { vm().incoming.any { it.username == peer.name } }
    vm().answerRequest(vm().incoming.first { it.username == peer.name }, "accept")
    until { vm().friends.any { it.id == peer.id } }
}

/** Signs in [name]; [peer] starts a chat with [first], which shows in the list. */
fun MainRule.startedBy(name: String, peer: Peer, first: String): Int {
    signIn(name)
    val conv = peer.run { Api.createConversation(name) }
    peer.run { peer.engine.sendText(conv, vm().me!!.id, first) }
    waitForText(first)
    return conv
}

/** The same, then opens that chat. */
fun MainRule.chatWith(name: String, peer: Peer, first: String): Int {
    val conv = startedBy(name, peer, first)
    onAllNodesWithText(peer.name.replaceFirstChar { it.uppercase() })[0].performClick()
    until { vm().chatMessages.any { it.text == first } }
    return conv
}

fun MainRule.send(text: String) {
    composer().performTextInput(text)
    sendButton()
    until { vm().chatMessages.any { it.text == text && it.serverId != null } }
}

/** Another person, signed in from elsewhere: their own token, straight to the stub server. */
class Person(val name: String) {
    private val http = okhttp3.OkHttpClient()
    val token: String

    init {
        kotlinx.coroutines.runBlocking { Api.register(name, "$name-password", name.replaceFirstChar { it.uppercase() }, null) }
        token = org.json.JSONObject(call("POST", "/api/auth/login", org.json.JSONObject().put("username", name).put("password", "$name-password"), auth = false)).getString("token")
    }

    fun call(method: String, path: String, body: org.json.JSONObject? = null, auth: Boolean = true): String {
        val req = okhttp3.Request.Builder().url(TestServer.server.url + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody())
        if (auth) req.header("Authorization", "Bearer $token")
        http.newCall(req.build()).execute().use { r -> check(r.isSuccessful) { "$method $path: ${r.code}" }; return r.body!!.string() }
    }
}

/**
 * A second person on another phone: the app's own engine, store and vault, signed in to the same
 * stub server. The app keeps one [Session], so the peer swaps its own in around each call.
 */
class Peer(val name: String) {
    var token: String? = null
        private set
    private var me: Profile? = null
    private var vault: VaultClient? = null
    private var rootVersion = 0
    lateinit var engine: MessagingEngine
    /** The person's own group client, on their engine and vault. */
    val groups: GroupEngine by lazy { GroupEngine(id, engine, vault!!) }
    val id: Int get() = me!!.id

    init {
        run {
            Api.register(name, "$name-password", name.replaceFirstChar { it.uppercase() }, null)
            val keys = deriveRootKeys(SignIn(name, "$name-password".toCharArray()))
            val profile = Api.login(name, "$name-password")
            val (recordKey, nameKey) = VaultCrypto.newRecordKeys()
            Api.vaultCreate(keys.id, VaultCrypto.seal(keys.rootKey, VaultCrypto.ROOT_AAD_V2, VaultRootV2(profile.id, name, recordKey, nameKey).toBytes()))
            Session.rootVersion = 1
            Session.me = profile
            Session.vault = VaultClient(keys.withRecordKeys(recordKey, nameKey))
            engine = MessagingEngine(profile.id, Session.vault!!, ChatStore(Session.vault!!))
            engine.setup(onNewToken = {}, replaceOthers = { true })
        }
    }

    /** Frames the peer's live connection got. */
    val frames = java.util.concurrent.CopyOnWriteArrayList<org.json.JSONObject>()

    /** Opens the peer's live connection (its device token), collecting what it gets in [frames]. */
    fun connect(): okhttp3.WebSocket = okhttp3.OkHttpClient().newWebSocket(
        okhttp3.Request.Builder().url(TestServer.server.url.replaceFirst("http", "ws") + "/ws").header("Authorization", "Bearer $token").build(),
        object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { frames += org.json.JSONObject(text) }
        })

    fun <T> run(block: suspend () -> T): T {
        quiet()
        val app = arrayOf(Session.token, Session.me, Session.vault, Session.rootVersion)
        Session.token = token; Session.me = me; Session.vault = vault; Session.rootVersion = rootVersion
        try {
            return kotlinx.coroutines.runBlocking { block() }
        } finally {
            token = Session.token; me = Session.me; vault = Session.vault; rootVersion = Session.rootVersion
            Session.token = app[0] as String?; Session.me = app[1] as Profile?; Session.vault = app[2] as VaultClient?; Session.rootVersion = app[3] as Int
        }
    }

    /** Waits (3 s at most) until the server has answered no request for 100 ms: a request of the app's
     *  still going would otherwise carry this person's token once the session is swapped. */
    private fun quiet() {
        val server = TestServer.server
        val end = System.currentTimeMillis() + 3_000
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (server.inFlight.get() > 0) since = System.currentTimeMillis()
            else if (System.currentTimeMillis() - since >= 100) return
            Thread.sleep(10)
        }
    }
}

/** Answers the permission question the app has put to the system as its dialog would: [allowed] grants all it asks for. */
fun MainRule.answerPermissions(allowed: Boolean) {
    waitForIdle()
    val shadow = org.robolectric.Shadows.shadowOf(activity)
    val asked = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
    val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    if (allowed) org.robolectric.Shadows.shadowOf(activity.application).grantPermissions(*names)
    val answer = android.content.Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (allowed) 0 else -1 })   // granted, denied
    runOnUiThread { shadow.receiveResult(asked, android.app.Activity.RESULT_OK, answer) }
}

/** Clicks the topmost control showing [text] (a sheet's item over the screen behind). */
fun MainRule.press(text: String) = onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

fun jpeg(color: Int): ByteArray = java.io.ByteArrayOutputStream().also { out ->
    Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
}.toByteArray()

/** The attach sheet's [item], answered by the system picker with [f]. */
fun MainRule.pick(item: String, vararg f: File) {
    onNode(androidx.compose.ui.test.hasContentDescription("Attach")).performClick()
    press(item)
    val asked = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult
    val uris = f.map { android.net.Uri.fromFile(it) }
    org.robolectric.Shadows.shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
        if (uris.size == 1) android.content.Intent().setData(uris[0])
        else android.content.Intent().apply { clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } } })
}

/** Sends the first sticker from the attach sheet (the sheet's square cells; the packs' names are text). */
fun MainRule.sendFirstSticker() {
    onNode(androidx.compose.ui.test.hasContentDescription("Attach")).performClick()
    onNodeWithText("Stickers").performClick()
    waitForText("Heart Pals")
    val px = (78 * activity.resources.displayMetrics.density).toInt()
    val cell = onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { it.size.width == px && it.size.height == px }
    onAllNodes(hasClickAction())[cell].performClick()
}
