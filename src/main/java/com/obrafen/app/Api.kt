/*
 * Wraps every server endpoint the app uses in a suspend function over one shared OkHttp client.
 * Typed helpers build a JSONObject body. request serialises it and sets JSON headers, call moves
 * the blocking work onto Dispatchers.IO, and callBlocking adds the bearer token from Session,
 * sends the request and turns a non-success status into ApiException. Vault record endpoints carry
 * sealed binary bytes, so they skip the JSON layer and use call directly, reading the raw body and
 * response headers. Session.token is shared state: login and loginForDevice write it, and every
 * call that leaves auth true reads it.
 */
package com.obrafen.app

import android.util.Base64
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Every call the app makes to the server. */
object Api {

    /**
     * Per-chat flags built by chatPrefs; pinnedAt and archivedAt are epoch millis, and 0 stands
     * for a missing or unparsable timestamp.
     */
    class ChatPref(val pinnedAt: Long, val archivedAt: Long, val markedUnread: Boolean)

    /**
     * Flags read from the auth config by signupOptions; open defaults to true when the server
     * omits it, while google and email default to false.
     */
    class SignupOptions(val open: Boolean, val google: Boolean, val email: Boolean)

    // ----- Raw HTTP -----

    internal val http =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    /**
     * Encodes without line breaks, so the result fits inside a single JSON string field.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * Decodes the base64 root returned by vaultOpen; input that is not valid base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)

    /** Optional fast path: when set, [e2eAck] also hands the ack to it
     * before the HTTP call. */
    var fastSend: ((JSONObject) -> Boolean)? = null

    /**
     * Plain blocking HTTP call. Throws [ApiException] on a non-success
     * status; [call] runs it on the IO dispatcher.
     */
    fun callBlocking(
        method: String,
        path: String,
        body: ByteArray?,
        headers: Map<String, String> = emptyMap(),
        auth: Boolean = true
    ): RawResponse {
        // The path is appended to BASE as given, so any query string must already be URL-encoded
        // by the caller.
        val builder = Request.Builder().url(BASE + path)
        // The bearer header is added only when auth is true and a token exists; with no token the
        // request still goes out, just unauthenticated.
        if (auth) Session.token?.let { builder.header("Authorization", "Bearer $it") }
        // Caller headers are applied after the token, and header() replaces by name, so a
        // caller-supplied Authorization wins; refreshToken relies on this together with auth
        // false.
        for ((k, v) in headers) builder.header(k, v)

        // Write methods need a body; GET and DELETE go out with none when body is null.
        val isWrite = method == "POST" || method == "PUT" || method == "PATCH"
        // request always passes application/json and the vault writes pass octet-stream; the
        // fallback only applies to raw calls with no Content-Type.
        val contentType = headers["Content-Type"] ?: "application/octet-stream"
        val reqBody =
            when {
                // The given bytes are sent as they are, typed from the Content-Type header or
                // octet-stream.
                body != null -> body.toRequestBody(contentType.toMediaTypeOrNull())
                // OkHttp requires a body for POST/PUT/PATCH.
                isWrite -> ByteArray(0).toRequestBody(null)
                else -> null
            }
        // builder.method rejects a body on GET or HEAD, so a non-null body must only be passed
        // with a method that allows one.
        builder.method(method, reqBody)

        // execute blocks the calling thread; use closes the response on every path, including the
        // throw below.
        http.newCall(builder.build()).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            // On failure the body is read as JSON when possible: a 409 with {"error":"stale"}
            // becomes ApiException(409, "stale"), while a non-JSON 502 becomes "Server error
            // (502)".
            if (!resp.isSuccessful) {
                // runCatching absorbs the JSONException from an empty or HTML body, so the status
                // still reaches the caller.
                val data = runCatching { JSONObject(String(bytes)) }.getOrNull()
                // sessionKilled is true only when the JSON holds that key as boolean true; the
                // parsed object is kept in body for callers that need more fields.
                throw ApiException(
                    resp.code,
                    data?.str("error") ?: "Server error (${resp.code})",
                    sessionKilled = data?.optBoolean("sessionKilled") == true,
                    body = data
                )
            }
            // OkHttp's toMultimap lowercases header names, which is why vaultGet looks up
            // x-version in lower case; only the first value of a repeated header is kept.
            val responseHeaders = resp.headers.toMultimap().mapValues { it.value.firstOrNull() ?: "" }
            return RawResponse(bytes, responseHeaders)
        }
    }

    // ----- Vault -----

    /**
     * Opens the identity vault. Returns the sealed root + its version, or
     * `null` on a 404; every other failure is rethrown.
     */
    suspend fun vaultOpen(id: String): Pair<ByteArray, Int>? =
        try {
            // Sent with auth false, so no bearer token goes with it; the vault id alone selects
            // the vault.
            val raw = request("POST", "/api/vault/open", JSONObject().put("vaultId", id), auth = false)
            val data = JSONObject(raw)
            // root arrives base64 encoded; a missing root or version throws JSONException, which
            // is not caught here.
            unb64(data.getString("root")) to data.getInt("version")
        } catch (e: ApiException) {
            // Only a 404 maps to null, so callers can tell an absent vault apart from a network or
            // server error.
            if (e.status == 404) null else throw e
        }

    /** Creates the vault with the given sealed root. */
    suspend fun vaultCreate(id: String, root: ByteArray) {
        // The sealed root is base64 encoded into the JSON body; nothing is returned, so any
        // failure shows up only as an exception.
        request("POST", "/api/vault/create", JSONObject().put("vaultId", id).put("root", b64(root)))
    }

    /** Replaces the sealed root at version [base]; returns the new version. */
    suspend fun vaultUpdateRoot(base: Int, root: ByteArray): Int {
        // baseVersion carries the version the caller last saw; the version read back becomes the
        // base for the next update.
        val raw =
            request(
                "PUT",
                "/api/vault/root",
                JSONObject().put("baseVersion", base).put("root", b64(root))
            )
        return JSONObject(raw).getInt("version")
    }

    /** Moves the vault under a new vault id; returns the new version. */
    suspend fun vaultRekey(base: Int, id: String, root: ByteArray): Int {
        // Base version, new vault id and re-sealed root travel in one PUT, so the id and the root
        // change in a single request.
        val raw =
            request(
                "PUT",
                "/api/vault/rekey",
                JSONObject()
                    .put("baseVersion", base)
                    .put("vaultId", id)
                    .put("root", b64(root))
            )
        return JSONObject(raw).getInt("version")
    }

    /**
     * Sends DELETE with no body; only the status matters.
     */
    suspend fun vaultWipe() {
        request("DELETE", "/api/vault", null)
    }

    /**
     * Fetches one sealed record. Returns `null` on a 404 ("not found"),
     * otherwise the raw sealed bytes + its version (from the `x-version`
     * response header).
     */
    suspend fun vaultGet(name: String): Pair<ByteArray, Int>? =
        try {
            // Uses call rather than request because the body is sealed binary, not text; no Accept
            // header is sent.
            val resp = call("GET", "/api/vault/records/$name", null)
            // A missing or non-numeric x-version header gives version 0.
            resp.bytes to (resp.headers["x-version"]?.toIntOrNull() ?: 0)
        } catch (e: ApiException) {
            // As in vaultOpen, only 404 becomes null; every other status is rethrown.
            if (e.status == 404) null else throw e
        }

    /** Writes one sealed record at version [base]; returns its new version. */
    suspend fun vaultPut(name: String, sealed: ByteArray, base: Int): Int {
        // X-Base-Version names the version this write replaces; the reply is JSON even though the
        // request body is binary.
        val resp =
            call(
                "PUT",
                "/api/vault/records/$name",
                sealed,
                mapOf("Content-Type" to "application/octet-stream", "X-Base-Version" to base.toString())
            )
        // The response is decoded as text and parsed as JSON to read the new version.
        return JSONObject(String(resp.bytes)).getInt("version")
    }

    suspend fun vaultDelete(name: String) {
        request("DELETE", "/api/vault/records/$name", null)
    }

    // ----- E2E -----

    suspend fun e2eRegister(body: JSONObject): Pair<Int, String> {
        // Returns the assigned device id together with a token; the token goes back to the caller
        // and is not stored in Session here.
        val d = JSONObject(request("POST", "/api/e2e/devices/register", body))
        return d.getInt("deviceId") to d.getString("token")
    }

    suspend fun e2eDevices(userIds: List<Int>): List<DirDevice> {
        // Ids are joined with commas and no encoding; an empty list sends userIds with an empty
        // value.
        val d = JSONObject(request("GET", "/api/e2e/devices?userIds=${userIds.joinToString(",")}"))
        val arr = d.getJSONArray("devices")
        return (0 until arr.length()).map { i ->
            val v = arr.getJSONObject(i)
            DirDevice(v.getInt("userId"), v.getInt("deviceId"), v.str("client"))
        }
    }

    /**
     * Each target pair is (userId, deviceId); identityOnly is added only when true, so the default
     * request carries just the targets.
     */
    suspend fun e2eBundles(targets: List<Pair<Int, Int>>, identityOnly: Boolean = false): List<JSONObject> {
        val arr = JSONArray()
        for ((userId, deviceId) in targets) {
            arr.put(JSONObject().put("userId", userId).put("deviceId", deviceId))
        }
        val body = JSONObject().put("targets", arr)
        if (identityOnly) body.put("identityOnly", true)
        val d = JSONObject(request("POST", "/api/e2e/bundles", body))
        val bundles = d.getJSONArray("bundles")
        // Bundles are returned as raw JSON objects in the order the server lists them.
        return (0 until bundles.length()).map { bundles.getJSONObject(it) }
    }

    suspend fun e2ePrekeyCount(): Int {
        val d = JSONObject(request("GET", "/api/e2e/prekeys/count"))
        return d.getInt("count")
    }

    suspend fun e2eUploadPrekeys(body: JSONObject) {
        request("POST", "/api/e2e/prekeys", body)
    }

    suspend fun e2eRevokeDevice(deviceId: Int) {
        // Revocation carries no JSON body; callBlocking sends an empty one because OkHttp requires
        // a body for POST.
        request("POST", "/api/e2e/devices/$deviceId/revoke")
    }

    suspend fun e2eMyDevices(): List<MyDevice> {
        val d = JSONObject(request("GET", "/api/e2e/devices/mine"))
        val arr = d.getJSONArray("devices")
        // isOnline and isThisDevice default to false when absent.
        return (0 until arr.length()).map { i ->
            val v = arr.getJSONObject(i)
            MyDevice(
                v.getInt("deviceId"),
                v.str("name"),
                v.str("client"),
                v.optBoolean("isOnline"),
                v.optBoolean("isThisDevice"),
                v.str("lastSeenAt"),
                v.str("linkedAt")
            )
        }
    }

    suspend fun e2ePending(): List<JSONObject> {
        val d = JSONObject(request("GET", "/api/e2e/pending"))
        val arr = d.getJSONArray("deliveries")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    suspend fun e2eAck(ids: List<String>) {
        // An empty list returns before any fast-path or network work.
        if (ids.isEmpty()) return
        // When fastSend is set, the ack also goes out through it as a msg_received message; its
        // Boolean result is not consulted, and the HTTP ack below is sent either way.
        fastSend?.invoke(
            JSONObject().put("type", "msg_received").put("payload", JSONObject().put("deliveryIds", JSONArray(ids)))
        )
        // The HTTP body carries the same delivery ids as the fast-path payload.
        request("POST", "/api/e2e/ack", JSONObject().put("deliveryIds", JSONArray(ids)))
    }

    /**
     * Writes multiple sealed records in one request. `puts` entries are
     * `(key, sealedBytes, baseVersion)`; returns the new version per key.
     */
    suspend fun vaultBatch(puts: List<Triple<String, ByteArray, Int>>): Map<String, Int> {
        // Each triple becomes {key, baseVersion, data} with data base64 encoded; for example ("a",
        // bytes, 3) yields {"key":"a","baseVersion":3,"data":...}.
        val arr = JSONArray()
        puts.forEach { (key, data, baseVersion) ->
            arr.put(JSONObject().put("key", key).put("baseVersion", baseVersion).put("data", b64(data)))
        }
        val raw = request("POST", "/api/vault/batch", JSONObject().put("puts", arr))
        // versions maps each key to its new version; a key missing from the reply is also missing
        // from the result map.
        val versions = JSONObject(raw).getJSONObject("versions")
        return buildMap {
            for (key in versions.keys()) put(key, versions.getInt(key))
        }
    }

    // ----- JSON convenience over the raw call -----

    suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true
    ): String {
        // toByteArray uses the platform default charset, which is UTF-8 on Android.
        val bytes = body?.toString()?.toByteArray()
        // Accept is always JSON; Content-Type is added only when there is a body.
        val headers =
            if (body != null) mapOf("Content-Type" to "application/json", "Accept" to "application/json")
            else mapOf("Accept" to "application/json")
        // The response is decoded to text and returned unparsed; each caller picks JSONObject or
        // JSONArray to match its endpoint.
        return String(call(method, path, bytes, headers, auth).bytes)
    }

    suspend fun call(
        method: String,
        path: String,
        body: ByteArray?,
        headers: Map<String, String> = emptyMap(),
        auth: Boolean = true
    ): RawResponse =
        withContext(Dispatchers.IO) {
            // Moves the blocking callBlocking onto the IO dispatcher so suspend callers on the
            // main thread are not blocked; exceptions propagate unchanged.
            callBlocking(method, path, body, headers = headers, auth = auth)
        }

    // ----- Auth & profile -----

    suspend fun signupConfig(): Pair<Boolean, Boolean> {
        // registrationOpen defaults to true when absent; google defaults to false.
        val d = JSONObject(request("GET", "/api/auth/config", auth = false))
        return d.optBoolean("registrationOpen", true) to d.optBoolean("google")
    }

    suspend fun signupOptions(): SignupOptions {
        // Reads the same config endpoint as signupConfig and adds the email flag.
        val d = JSONObject(request("GET", "/api/auth/config", auth = false))
        return SignupOptions(
            open = d.optBoolean("registrationOpen", true),
            google = d.optBoolean("google"),
            email = d.optBoolean("email")
        )
    }

    suspend fun emailStart(email: String) {
        // Sent with auth false, so no bearer token is attached even if one is stored.
        request("POST", "/api/auth/email/start", JSONObject().put("email", email), auth = false)
    }

    suspend fun emailVerify(email: String, code: String): String {
        val d = JSONObject(
            request("POST", "/api/auth/email/verify", JSONObject().put("email", email).put("code", code), auth = false)
        )
        // The ticket goes back to the caller; register accepts it as its optional ticket argument.
        return d.getString("ticket")
    }

    suspend fun usernameCheck(u: String): Pair<Boolean, String?> {
        // Encoding with UTF-8 turns spaces into + and escapes reserved characters, so a name
        // containing & or = stays one query parameter.
        val d = JSONObject(request("GET", "/api/auth/username-check?username=${URLEncoder.encode(u, "UTF-8")}", auth = false))
        // available defaults to false when the key is missing.
        return d.optBoolean("available") to d.str("reason")
    }

    suspend fun register(username: String, password: String, displayName: String, ticket: String?) {
        val body = JSONObject().put("username", username).put("password", password).put("displayName", displayName)
        // ticket is added to the body only when non-null.
        if (ticket != null) body.put("ticket", ticket)
        request("POST", "/api/auth/register", body, auth = false)
    }

    suspend fun login(username: String, password: String): Profile {
        val d = JSONObject(
            request("POST", "/api/auth/login", JSONObject().put("username", username).put("password", password), auth = false)
        )
        // The token is stored in Session before the user object is read, so later calls with auth
        // true carry it.
        Session.token = d.getString("token")
        val u = d.getJSONObject("user")
        // The returned profile has no avatar or notification mode yet; display_name falls back to
        // username.
        return Profile(
            u.getInt("id"),
            u.getString("username"),
            u.str("display_name") ?: u.getString("username"),
            null,
            null
        )
    }

    /** Logs in bound to [deviceId]; returns the server-reported device id,
     * or null if the response has none. */
    suspend fun loginForDevice(username: String, password: String, deviceId: Int): Int? {
        // Same endpoint as login, with deviceId added to the body.
        val d = JSONObject(
            request(
                "POST", "/api/auth/login",
                JSONObject().put("username", username).put("password", password).put("deviceId", deviceId),
                auth = false
            )
        )
        Session.token = d.getString("token")
        // isNull is true both for a missing key and for JSON null, so either case gives null.
        return if (d.isNull("deviceId")) null else d.getInt("deviceId")
    }

    /** Exchanges [token] for a fresh one. Returns null on 401/404; any
     * other failure is rethrown. */
    suspend fun refreshToken(token: String): String? {
        try {
            // The token to refresh is sent explicitly with auth false, so the header built here is
            // the only Authorization and the stored Session token is not attached.
            val resp =
                call("POST", "/api/auth/refresh", null, mapOf("Authorization" to "Bearer $token"), auth = false)
            // Session.token is not updated here; the caller receives the new token.
            return JSONObject(String(resp.bytes)).getString("token")
        } catch (e: ApiException) {
            // 401 and 404 become null; any other status is rethrown.
            if (e.status == 401 || e.status == 404) return null
            throw e
        }
    }

    suspend fun setNotificationMode(mode: String) {
        request("POST", "/api/profile/notification-mode", JSONObject().put("mode", mode))
    }

    suspend fun me(): Profile {
        val d = JSONObject(request("GET", "/api/profile/me"))
        // avatar_url goes through fullUrl; notificationMode may be null.
        return Profile(
            d.getInt("id"),
            d.getString("username"),
            d.str("display_name") ?: d.getString("username"),
            fullUrl(d.str("avatar_url")),
            d.str("notificationMode")
        )
    }

    // ----- Inbox & preferences -----

    suspend fun conversations(): List<Conversation> {
        // This endpoint returns a bare JSON array, not an object.
        val arr = JSONArray(request("GET", "/api/chat/conversations"))
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            // Nullable ints check isNull first because optInt would turn a missing or null value
            // into 0; for example, a null last_sender_id gives lastSenderId null, not 0.
            Conversation(
                id = c.getInt("id"),
                otherUserId = c.getInt("other_user_id"),
                username = c.getString("other_username"),
                displayName = c.str("other_display_name") ?: c.getString("other_username"),
                avatarUrl = fullUrl(c.str("other_avatar_url")),
                lastType = c.str("last_message_type"),
                lastCallOutcome = c.str("last_call_outcome"),
                lastDeleted = c.optBoolean("last_deleted"),
                lastCreatedAt = c.str("last_created_at"),
                lastSenderId = if (c.isNull("last_sender_id")) null else c.getInt("last_sender_id"),
                unread = c.optInt("unread_count"),
                online = c.optBoolean("other_is_online"),
                disappearAfter = if (c.isNull("disappear_after")) null else c.optInt("disappear_after"),
                lastSeen = c.str("other_last_seen")
            )
        }
    }

    suspend fun chatPrefs(): Map<String, ChatPref> {
        // Epoch millis of an ISO timestamp field; 0 when null or unparsable.
        fun ms(o: JSONObject, key: String): Long =
            if (o.isNull(key)) 0L
            else runCatching { Instant.parse(o.getString(key)).toEpochMilli() }.getOrDefault(0L)

        // Each entry's key is built from kind and id: kind "g" with id 7 gives "g7", and any other
        // kind with id 7 gives "c7"; associate keeps the last entry when two share a key.
        val arr = JSONArray(request("GET", "/api/prefs/chats"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associate { p ->
            val key = (if (p.getString("kind") == "g") "g" else "c") + p.getInt("id")
            key to
                ChatPref(
                    ms(p, "pinnedAt"),
                    ms(p, "archivedAt"),
                    p.optBoolean("markedUnread")
                )
        }
    }

    suspend fun setChatPref(
        group: Boolean,
        id: Int,
        pinned: Boolean? = null,
        archived: Boolean? = null,
        markedUnread: Boolean? = null
    ) {
        // Only non-null flags are written, so unchanged flags are left out; with all three null an
        // empty object is sent.
        val body = JSONObject()
        if (pinned != null) body.put("pinned", pinned)
        if (archived != null) body.put("archived", archived)
        if (markedUnread != null) body.put("markedUnread", markedUnread)
        // The path segment is "group" or "chat" depending on the flag.
        request("PUT", "/api/prefs/chats/${if (group) "group" else "chat"}/$id", body)
    }

    suspend fun linkPreview(url: String): JSONObject? =
        try {
            // The URL is encoded so it travels as a single query parameter.
            JSONObject(request("GET", "/api/link-preview?url=${URLEncoder.encode(url, "UTF-8")}"))
        } catch (e: ApiException) {
            // Every ApiException yields null whatever its status; network errors such as
            // IOException still propagate.
            null
        }

    suspend fun report(username: String, reason: String, details: String, context: String, shots: List<ByteArray>) {
        // The work runs on the IO dispatcher, like call.
        withContext(Dispatchers.IO) { reportOnIo(username, reason, details, context, shots) }
    }

    suspend fun deleteAccount(password: String) {
        request("POST", "/api/account/delete", JSONObject().put("password", password))
    }

    suspend fun privacy(): Pair<String, String> {
        val d = JSONObject(request("GET", "/api/prefs/privacy"))
        // lastSeen defaults to "friends" and photo to "everyone" when the server omits them.
        return d.optString("lastSeen", "friends") to d.optString("photo", "everyone")
    }

    suspend fun setPrivacy(lastSeen: String? = null, photo: String? = null) {
        // As in setChatPref, only the non-null settings are sent.
        val body = JSONObject()
        if (lastSeen != null) body.put("lastSeen", lastSeen)
        if (photo != null) body.put("photo", photo)
        request("PUT", "/api/prefs/privacy", body)
    }

    suspend fun setDisappearing(conversationId: Int, seconds: Int?) {
        // A null seconds is sent as an explicit JSON null through JSONObject.NULL; passing a plain
        // null to put would remove the key instead.
        request("PUT", "/api/chat/conversations/$conversationId/disappearing", JSONObject().put("seconds", seconds ?: JSONObject.NULL))
    }

    // ----- Friends -----

    suspend fun friends(): List<Friend> {
        val arr = JSONArray(request("GET", "/api/friends"))
        return (0 until arr.length()).map { i ->
            val f = arr.getJSONObject(i)
            // is_online defaults to false; display_name falls back to username.
            Friend(
                f.getInt("id"),
                f.getString("username"),
                f.str("display_name") ?: f.getString("username"),
                fullUrl(f.str("avatar_url")),
                f.optBoolean("is_online")
            )
        }
    }

    /**
     * Shared by findUser: display_name falls back to username and avatar_url goes through fullUrl.
     */
    private fun users(a: JSONArray): List<UserRef> =
        (0 until a.length()).map { i ->
            val u = a.getJSONObject(i)
            UserRef(u.getInt("id"), u.getString("username"), u.str("display_name") ?: u.getString("username"), fullUrl(u.str("avatar_url")))
        }

    private fun requests(a: JSONArray): List<FriendRequest> =
        (0 until a.length()).map { i ->
            val r = a.getJSONObject(i)
            FriendRequest(r.getInt("id"), r.getString("username"), r.str("display_name") ?: r.getString("username"), fullUrl(r.str("avatar_url")))
        }

    suspend fun findUser(q: String): UserRef? {
        // The query is trimmed before encoding; the result is the first match, or null when the
        // array is empty.
        val arr = JSONArray(request("GET", "/api/friends/search?q=${URLEncoder.encode(q.trim(), "UTF-8")}"))
        return users(arr).firstOrNull()
    }

    suspend fun sendFriendRequest(username: String) {
        request("POST", "/api/friends/requests", JSONObject().put("username", username))
    }

    suspend fun incomingRequests(): List<FriendRequest> = requests(JSONArray(request("GET", "/api/friends/requests/incoming")))

    suspend fun outgoingRequests(): List<FriendRequest> = requests(JSONArray(request("GET", "/api/friends/requests/outgoing")))

    suspend fun answerRequest(id: Int, action: String) {
        // action goes into the path as given, without encoding.
        request("POST", "/api/friends/requests/$id/$action")
    }

    suspend fun removeFriend(userId: Int) {
        request("DELETE", "/api/friends/$userId")
    }

    // ----- Blocking -----

    suspend fun block(userId: Int, on: Boolean) {
        // on selects the block or unblock path; both send an empty POST body.
        request("POST", "/api/chat/${if (on) "block" else "unblock"}/$userId")
    }

    suspend fun blockedPeople(): List<BlockedPerson> {
        val d = JSONObject(request("GET", "/api/chat/blocked"))
        val arr = d.getJSONArray("blocked")
        return (0 until arr.length()).map { i ->
            val b = arr.getJSONObject(i)
            BlockedPerson(b.getInt("id"), b.getString("username"), b.str("display_name") ?: b.getString("username"))
        }
    }

    suspend fun isBlocked(userId: Int): Boolean {
        val d = JSONObject(request("GET", "/api/chat/block-status/$userId"))
        // getBoolean throws JSONException if blocked is missing.
        return d.getBoolean("blocked")
    }

    // ----- Chat management -----

    suspend fun deleteChat(conversationId: Int) {
        request("POST", "/api/chat/conversations/$conversationId/delete")
    }

    suspend fun clearChat(conversationId: Int) {
        request("POST", "/api/chat/conversations/$conversationId/clear")
    }

    // ----- Messaging -----

    suspend fun sendMessage(
        conversationId: Int,
        deliveries: List<Triple<Int, Int, String>>,
        clientId: String,
        replyToId: Int?,
        messageType: String = "text",
        mediaUrl: String? = null,
        thumbnailUrl: String? = null,
        isForwarded: Boolean = false,
        isViewOnce: Boolean = false
    ): JSONObject {
        // Each triple is (recipient user id, device id, ciphertext), giving one entry per
        // receiving device.
        val arr = JSONArray()
        for ((uid, did, ct) in deliveries) {
            arr.put(JSONObject().put("recipientUserId", uid).put("recipientDeviceId", did).put("ciphertext", ct))
        }
        // e2eVersion is fixed at 2.
        val body = JSONObject()
            .put("e2eVersion", 2)
            .put("conversationId", conversationId)
            .put("deliveries", arr)
            .put("clientId", clientId)
        if (replyToId != null) body.put("replyToId", replyToId)
        // messageType and mediaUrl are sent only for non-text messages; a null mediaUrl is
        // dropped, because org.json put with null removes the key.
        if (messageType != "text") body.put("messageType", messageType).put("mediaUrl", mediaUrl)
        if (thumbnailUrl != null) body.put("thumbnailUrl", thumbnailUrl)
        // These flags are sent only when true.
        if (isForwarded) body.put("isForwarded", true)
        if (isViewOnce) body.put("isViewOnce", true)
        // The server's reply is returned as parsed JSON for the caller to read.
        return JSONObject(request("POST", "/api/chat/messages", body))
    }

    suspend fun viewOnceOpened(serverId: Int) {
        request("POST", "/api/chat/messages/$serverId/view-once-open", null)
    }

    suspend fun editMessage(serverId: Int, deliveries: List<Triple<Int, Int, String>>) {
        val arr = JSONArray()
        for ((uid, did, ct) in deliveries) {
            arr.put(JSONObject().put("recipientUserId", uid).put("recipientDeviceId", did).put("ciphertext", ct))
        }
        // Edits resend one ciphertext per device, built the same way as the deliveries in
        // sendMessage.
        request("PATCH", "/api/chat/messages/$serverId", JSONObject().put("e2eVersion", 2).put("deliveries", arr))
    }

    suspend fun markRead(conversationId: Int) {
        request("POST", "/api/chat/messages/$conversationId/read")
    }

    suspend fun createConversation(username: String): Int {
        val d = JSONObject(request("POST", "/api/chat/conversations", JSONObject().put("username", username)))
        return d.getInt("id")
    }

    suspend fun timeline(conversationId: Int, limit: Int = 50): List<JSONObject> {
        // limit goes into the query string and is 50 by default.
        val d = JSONObject(request("GET", "/api/chat/messages/$conversationId?limit=$limit"))
        val arr = d.getJSONArray("messages")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    // ----- Status -----

    suspend fun statusAudience(): List<Pair<Int, Int>> {
        val d = JSONObject(request("GET", "/api/status/audience"))
        val arr = d.getJSONArray("devices")
        return (0 until arr.length()).map {
            val a = arr.getJSONObject(it)
            // Each audience device is returned as a (userId, deviceId) pair.
            a.getInt("userId") to a.getInt("deviceId")
        }
    }

    suspend fun postStatus(kind: String, mediaUrl: String?, deliveries: List<Triple<Int, Int, String>>): JSONObject {
        val arr = JSONArray()
        for ((uid, did, ct) in deliveries) {
            arr.put(JSONObject().put("recipientUserId", uid).put("recipientDeviceId", did).put("ciphertext", ct))
        }
        val body = JSONObject().put("kind", kind).put("deliveries", arr)
        // mediaUrl is included only when non-null.
        if (mediaUrl != null) body.put("mediaUrl", mediaUrl)
        return JSONObject(request("POST", "/api/status", body))
    }

    suspend fun statusFeed(): List<JSONObject> {
        val d = JSONObject(request("GET", "/api/status/feed"))
        val arr = d.getJSONArray("statuses")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    suspend fun viewStatus(id: Int) {
        request("POST", "/api/status/$id/view")
    }

    suspend fun statusViews(id: Int): List<UserRef> {
        val d = JSONObject(request("GET", "/api/status/$id/views"))
        val arr = d.getJSONArray("views")
        return (0 until arr.length()).map { i ->
            val v = arr.getJSONObject(i)
            // Each viewer is mapped the same way users maps a search result.
            UserRef(v.getInt("id"), v.getString("username"), v.str("display_name") ?: v.getString("username"), fullUrl(v.str("avatar_url")))
        }
    }

    suspend fun deleteStatus(id: Int) {
        request("DELETE", "/api/status/$id")
    }

    suspend fun muteStatuses(userId: Int, muted: Boolean) {
        request("POST", "/api/status/mutes", JSONObject().put("userId", userId).put("muted", muted))
    }

    // ----- Profile extras -----

    suspend fun setDisplayName(name: String) {
        // Uses PATCH on the same path that me reads.
        request("PATCH", "/api/profile/me", JSONObject().put("display_name", name))
    }

    suspend fun avatarPresets(): List<AvatarPreset> {
        val d = JSONObject(request("GET", "/api/profile/avatar-presets"))
        val arr = d.getJSONArray("avatars")
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // thumb_url is prefixed with BASE directly rather than passed through fullUrl, so it
            // has to be a path relative to BASE.
            AvatarPreset(p.getInt("id"), BASE + p.getString("thumb_url"), p.str("title"))
        }
    }

    suspend fun chooseAvatar(id: Int) {
        request("POST", "/api/profile/avatar-preset", JSONObject().put("id", id))
    }

    suspend fun removeAvatar() {
        request("DELETE", "/api/profile/avatar")
    }

    /**
     * Runs on the IO dispatcher and returns the raw response.
     */
    suspend fun uploadAvatar(jpeg: ByteArray): RawResponse =
        withContext(Dispatchers.IO) { uploadAvatarOnIo(jpeg) }
}
