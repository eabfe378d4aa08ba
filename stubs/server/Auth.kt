// Stand-in for the app's server (used by the tests and the start command): accounts and sign-in.
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** What sign-up the server offers; tests may change it. */
object SignupConfig {
    @Volatile var open = true
    @Volatile var google = false
    @Volatile var email = true
}

/** A JSON error reply: thrown anywhere in a handler, answered as `status {"error": message, ...extra}`. */
class ApiError(val status: Int, message: String, val extra: JSONObject = JSONObject()) : RuntimeException(message) {
    fun body(): JSONObject = JSONObject(extra.toString()).put("error", message)
}

class User(val id: Int, var username: String, var displayName: String?, var salt: ByteArray, var passHash: ByteArray) {
    var email: String? = null
    var avatarUrl: String? = null
    var notificationMode = "private"
    var lastSeenPrivacy = "friends"
    var photoPrivacy = "everyone"
    val createdAt: Instant = Instant.now()
    var deleted = false
}

class Token(val token: String, val userId: Int, val deviceId: Int?, val issuedAt: Instant = Instant.now()) {
    var revoked = false
}

class EmailCode(val code: String, val expiresAt: Instant) {
    var attempts = 0
}

/** The signed-in caller of a request: the user, the token used and the device that token is bound to. */
class Caller(val user: User, val token: Token, val device: Device?)

/**
 * All state of one server, in memory. Every read or write holds the lock of this object
 * (`synchronized(state) { ... }`); helpers below expect the caller to hold it.
 */
class State {
    val users = LinkedHashMap<Int, User>()
    val tokens = HashMap<String, Token>()
    val emailCodes = HashMap<String, EmailCode>()      // lower-cased address → last code
    val emailStarts = HashMap<String, MutableList<Instant>>()
    val tickets = HashMap<String, String>()            // ticket → verified address
    val loginFailures = HashMap<String, MutableList<Instant>>()
    val vaults = HashMap<Int, Vault>()                 // userId → vault
    val devices = LinkedHashMap<Int, Device>()
    val friendships = HashSet<Pair<Int, Int>>()        // (lower user id, higher user id)
    val friendRequests = LinkedHashMap<Int, PendingRequest>()  // request id → pending request
    val blocks = HashSet<Pair<Int, Int>>()             // (blocker, blocked), directed
    val chats = LinkedHashMap<Int, DirectChat>()       // conversation id → 1:1 conversation (one per pair)
    val messages = LinkedHashMap<Int, ChatMsg>()        // message id → 1:1 message metadata (ids are global)
    val sentByClientId = HashMap<Pair<Int, String>, JSONObject>()  // (sender, clientId) → the reply to that send
    val chatPrefs = HashMap<Triple<Int, String, Int>, ChatPrefRow>()  // (user, "c"|"g", id) → pin/archive/unread
    val reports = ArrayList<Report>()
    val groups = LinkedHashMap<Int, Group>()           // group id → group
    val groupDirect = ArrayList<GroupDirect>()         // pairwise items waiting in member devices' inboxes
    val statuses = LinkedHashMap<Int, StatusPost>()    // status id → live status
    val statusMutes = HashSet<Pair<Int, Int>>()        // (viewer, author) whose statuses the viewer muted
    val uploads = HashMap<String, Upload>()            // upload id → chunks so far
    val blobs = HashMap<String, ByteArray>()           // "/uploads/<folder>/<id>.enc" → stored bytes
    val hub = Hub(this)
    val groupCalls = HashMap<Int, GroupCallRoom>()        // group id → its live call
    /** How many devices a group call takes (a full mesh); tests may lower it. */
    @Volatile var groupCallLimit = 8
    /** FCM pushes the server would have sent (it has no Google credentials): deviceId to data. */
    val pushLog = ArrayList<Pair<Int, JSONObject>>()
    /** Other areas clean up their own data here when a user deletes the account. */
    val onAccountDeleted = ArrayList<(Int) -> Unit>()
    /** Called once per delivery when its device acks it (HTTP or socket): deviceId, delivery. */
    val onAck = ArrayList<(Int, Delivery) -> Unit>()
    private var nextUser = 1
    private var nextDevice = 1
    private var nextDelivery = 1L
    private var nextRequest = 1
    private var nextChat = 1
    private var nextMessage = 1
    private var nextReport = 1
    private var nextStatus = 1
    private var nextGroup = 1
    private val random = SecureRandom()

    fun newUserId() = nextUser++
    fun newDeviceId() = nextDevice++
    fun newDeliveryId() = "d" + nextDelivery++
    fun newRequestId() = nextRequest++
    fun newChatId() = nextChat++
    fun newMessageId() = nextMessage++
    fun newReportId() = nextReport++
    fun newStatusId() = nextStatus++
    fun newGroupId() = nextGroup++
    fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

    /** The last code e-mailed to [email] (nothing is really sent), for tests. */
    fun lastEmailCode(email: String): String? = synchronized(this) { emailCodes[email.trim().lowercase()]?.code }

    fun userById(id: Int): User? = users[id]?.takeIf { !it.deleted }
    fun userByName(name: String): User? = users.values.firstOrNull { !it.deleted && it.username.equals(name.trim(), ignoreCase = true) }

    fun issueToken(userId: Int, deviceId: Int?): Token = Token(randomHex(32), userId, deviceId).also { tokens[it.token] = it }

    /** Revokes tokens matching [which], then ends their open sockets with `session_killed`. */
    fun revokeTokens(reason: String, which: (Token) -> Boolean) {
        tokens.values.filter { !it.revoked && which(it) }.forEach { it.revoked = true }
        hub.killRevoked(reason)
    }

    fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 4096, 256)).encoded

    fun passwordOk(user: User, password: String) = hash(password, user.salt).contentEquals(user.passHash)

    fun setPassword(user: User, password: String) {
        user.salt = ByteArray(16).also { random.nextBytes(it) }
        user.passHash = hash(password, user.salt)
    }

    /** The token in `Authorization: Bearer ...` (or [raw]): 401 when absent or unknown, 401 with sessionKilled when revoked. */
    fun caller(ctx: Context, raw: String? = null): Caller {
        val value = raw ?: ctx.header("Authorization")?.removePrefix("Bearer ")?.trim()
        return callerOf(value).also { c -> c.device?.let { it.lastSeenAt = Instant.now() } }
    }

    fun callerOf(value: String?): Caller {
        val t = value?.let { tokens[it] } ?: throw ApiError(401, "unauthorized")
        val user = users[t.userId]
        if (t.revoked || user == null || user.deleted) {
            throw ApiError(401, "This phone was signed out of your account", JSONObject().put("sessionKilled", true))
        }
        return Caller(user, t, t.deviceId?.let { devices[it] })
    }

    /** Like [caller] but the token must be bound to a device. */
    fun deviceCaller(ctx: Context): Pair<Caller, Device> {
        val c = caller(ctx)
        return c to (c.device ?: throw ApiError(403, "device_required"))
    }
}

val USERNAME = Regex("^[a-zA-Z][a-zA-Z0-9_]{2,19}$")

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun iso(t: Instant?): Any = t?.let { ISO.format(it) } ?: JSONObject.NULL

fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
fun unb64(text: String): ByteArray = try {
    Base64.getMimeDecoder().decode(text)
} catch (e: IllegalArgumentException) {
    throw ApiError(400, "bad base64")
}

/** The request body as JSON; an empty body is `{}`. */
fun Context.jsonBody(): JSONObject = body().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

fun Context.reply(obj: Any, status: Int = 200) {
    status(status).contentType("application/json").result(obj.toString())
}

/** Counts [key] in [log] over the last [minutes]; true when [max] is reached (then the try is not counted). */
private fun tooMany(log: HashMap<String, MutableList<Instant>>, key: String, max: Int, minutes: Long): Boolean {
    val list = log.getOrPut(key) { ArrayList() }
    list.removeIf { it.isBefore(Instant.now().minusSeconds(minutes * 60)) }
    return list.size >= max
}

private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("display_name", u.displayName ?: JSONObject.NULL)

fun authRoutes(app: Javalin, state: State) {
    app.get("/api/auth/config") { ctx ->
        ctx.contentType("application/json").result(JSONObject()
            .put("registrationOpen", SignupConfig.open)
            .put("google", SignupConfig.google)
            .put("email", SignupConfig.email).toString())
    }

    app.post("/api/auth/email/start") { ctx ->
        val email = ctx.jsonBody().optString("email").trim().lowercase()
        if (!SignupConfig.email) throw ApiError(403, "Sign-up by e-mail is off")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw ApiError(400, "Enter a valid e-mail address")
        synchronized(state) {
            if (tooMany(state.emailStarts, email, 5, 10)) throw ApiError(429, "Too many tries. Wait a few minutes.")
            state.emailStarts.getValue(email).add(Instant.now())
            state.emailCodes[email] = EmailCode(state.randomDigits(6), Instant.now().plusSeconds(15 * 60))
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // The Google sign-in service is not rebuilt: this stands in for its consent page and hands the
    // browser straight back to the app's return link with a ticket for a fixed stand-in identity
    // (or the address given as login_hint).
    app.get("/api/auth/google/start") { ctx ->
        val email = (ctx.queryParam("login_hint") ?: "google.user@example.org").trim().lowercase()
        val name = email.substringBefore('@').replace('.', ' ')
        val ticket = synchronized(state) { state.randomHex(24).also { state.tickets[it] = email } }
        fun enc(v: String) = java.net.URLEncoder.encode(v, "UTF-8")
        ctx.redirect("obrafen://signup?ticket=$ticket&email=${enc(email)}&name=${enc(name)}")
    }

    app.post("/api/auth/email/verify") { ctx ->
        val body = ctx.jsonBody()
        val email = body.optString("email").trim().lowercase()
        val code = body.optString("code").trim()
        val ticket = synchronized(state) {
            val c = state.emailCodes[email]
            if (c == null || c.expiresAt.isBefore(Instant.now()) || c.attempts >= 5) throw ApiError(400, "The code has expired. Ask for a new one.")
            if (c.code != code) {
                c.attempts++
                throw ApiError(400, "Wrong code")
            }
            state.emailCodes.remove(email)
            state.randomHex(24).also { state.tickets[it] = email }
        }
        ctx.reply(JSONObject().put("ticket", ticket))
    }

    app.get("/api/auth/username-check") { ctx ->
        val name = ctx.queryParam("username")?.trim() ?: ""
        val reason = when {
            !USERNAME.matches(name) -> "Use 3 to 20 letters, digits or _, starting with a letter"
            synchronized(state) { state.userByName(name) } != null -> "That username is taken"
            else -> null
        }
        ctx.reply(JSONObject().put("available", reason == null).put("reason", reason ?: JSONObject.NULL))
    }

    app.post("/api/auth/register") { ctx ->
        val body = ctx.jsonBody()
        val username = body.optString("username").trim()
        val password = body.optString("password")
        val displayName = body.optString("displayName").trim().ifEmpty { username }
        val ticket = body.optString("ticket").takeIf { body.has("ticket") }
        if (!SignupConfig.open) throw ApiError(403, "New accounts are closed right now.")
        if (!USERNAME.matches(username)) throw ApiError(400, "Use 3 to 20 letters, digits or _, starting with a letter")
        if (password.length < 8) throw ApiError(400, "The password needs at least 8 characters")
        val user = synchronized(state) {
            if (state.userByName(username) != null) throw ApiError(409, "That username is taken")
            val email = ticket?.let { state.tickets.remove(it) ?: throw ApiError(400, "The e-mail check has expired. Start again.") }
            User(state.newUserId(), username, displayName, ByteArray(0), ByteArray(0)).also {
                state.setPassword(it, password)
                it.email = email
                state.users[it.id] = it
            }
        }
        ctx.reply(userJson(user), 201)
    }

    app.post("/api/auth/login") { ctx ->
        val body = ctx.jsonBody()
        val name = body.optString("username").trim()
        val password = body.optString("password")
        val wantDevice = if (body.has("deviceId") && !body.isNull("deviceId")) body.getInt("deviceId") else null
        val reply = synchronized(state) {
            val key = name.lowercase()
            if (tooMany(state.loginFailures, key, 10, 5)) throw ApiError(429, "Too many tries. Wait a few minutes.")
            val user = state.userByName(name)
            if (user == null || !state.passwordOk(user, password)) {
                state.loginFailures.getValue(key).add(Instant.now())
                throw ApiError(401, "Wrong username or password")
            }
            state.loginFailures.remove(key)
            val device = wantDevice?.let { state.devices[it] }?.takeIf { it.userId == user.id && !it.revoked }
            val token = state.issueToken(user.id, device?.id)
            JSONObject().put("token", token.token).put("user", userJson(user)).put("deviceId", device?.id ?: JSONObject.NULL)
        }
        ctx.reply(reply)
    }

    app.post("/api/auth/refresh") { ctx ->
        val token = synchronized(state) {
            val c = state.caller(ctx)
            state.issueToken(c.user.id, c.token.deviceId).token
        }
        ctx.reply(JSONObject().put("token", token))
    }

    app.post("/api/auth/verify-password") { ctx ->
        val password = ctx.jsonBody().optString("password")
        synchronized(state) {
            if (!state.passwordOk(state.caller(ctx).user, password)) throw ApiError(403, "Wrong password")
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.post("/api/profile/change-password") { ctx ->
        val body = ctx.jsonBody()
        val token = synchronized(state) {
            val c = state.caller(ctx)
            if (!state.passwordOk(c.user, body.optString("currentPassword"))) throw ApiError(403, "Wrong password")
            val newPassword = body.optString("newPassword")
            if (newPassword.length < 8) throw ApiError(400, "The password needs at least 8 characters")
            state.setPassword(c.user, newPassword)
            // Sign out every other session; this one (and its device's other tokens) stays.
            val mine = c.token.deviceId
            state.revokeTokens("password_changed") {
                it.userId == c.user.id && it !== c.token && (mine == null || it.deviceId != mine)
            }
            state.issueToken(c.user.id, mine).token
        }
        ctx.reply(JSONObject().put("token", token))
    }

    app.post("/api/account/delete") { ctx ->
        val password = ctx.jsonBody().optString("password")
        synchronized(state) {
            val c = state.caller(ctx)
            if (!state.passwordOk(c.user, password)) throw ApiError(403, "Wrong password")
            val id = c.user.id
            state.devices.values.filter { it.userId == id && !it.revoked }.forEach { state.revokeDevice(it, "account_deleted") }
            state.vaults.remove(id)
            c.user.deleted = true
            state.revokeTokens("account_deleted") { it.userId == id }
            state.onAccountDeleted.forEach { it(id) }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.get("/api/profile/me") { ctx ->
        val me = synchronized(state) {
            val u = state.caller(ctx).user
            userJson(u).put("avatar_url", u.avatarUrl ?: JSONObject.NULL).put("notificationMode", u.notificationMode)
        }
        ctx.reply(me)
    }

    app.patch("/api/profile/me") { ctx ->
        val body = ctx.jsonBody()
        synchronized(state) {
            val u = state.caller(ctx).user
            if (body.has("username")) {
                val name = body.getString("username").trim()
                if (!USERNAME.matches(name)) throw ApiError(400, "Use 3 to 20 letters, digits or _, starting with a letter")
                val other = state.userByName(name)
                if (other != null && other !== u) throw ApiError(409, "That username is taken")
                u.username = name
            }
            if (body.has("display_name")) {
                u.displayName = if (body.isNull("display_name")) null else body.getString("display_name").trim().ifEmpty { u.username }
            }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.get("/api/profile/username-available") { ctx ->
        val name = ctx.queryParam("username")?.trim() ?: ""
        val free = synchronized(state) {
            val me = state.caller(ctx).user
            USERNAME.matches(name) && state.userByName(name).let { it == null || it === me }
        }
        ctx.reply(JSONObject().put("available", free))
    }
}
