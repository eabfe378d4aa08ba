package com.obrafen.app

import android.util.Base64
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The group client. Each member device has its own sender chain ([GroupCrypto]); one sealed envelope
 * goes to the whole group, and the chain itself reaches every other member device pairwise through
 * the app's Signal sessions ([MessagingEngine.wrapFor]). A new chain is made whenever the group's
 * membership changes (its epoch). Names, descriptions and photos travel the same way, so the server
 * never sees them. Groups keep their messages in the chat store under a conversation id of their own.
 */
class GroupEngine(
    private val myUserId: Int,
    private val engine: MessagingEngine,
    private val vault: VaultClient,
) {
    /** What this phone keeps of one group (in the vault): my chain and the epoch it was handed out for,
     *  the other devices' sender states, the group's own state, and the newest message read. */
    private class Local(
        var chain: SenderChain? = null, var chainEpoch: Int = 0,
        val senders: HashMap<String, SenderState> = HashMap(),
        var state: GroupState? = null, var after: Int = 0, var version: Int = 0,
        var invite: String? = null,
        var historyAsked: Boolean = false,
    )

    private val locals = HashMap<Int, Local>()
    private val lock = Mutex()

    fun state(gid: Int): GroupState? = locals[gid]?.state

    /** The name and photo an invite link's preview showed, kept until the group's own state arrives. */
    suspend fun seedFromPreview(gid: Int, seed: JSONObject) = lock.withLock {
        val l = local(gid)
        if (l.state == null) {
            val picture = seed.optJSONObject("p")?.let { runCatching { MediaRef.from(it) }.getOrNull() }
            l.state = GroupState(seed.optString("n"), "", 0, 0, picture)
            save(gid, l)
        }
    }

    /** The groups I am in, as the server lists them, named from what this phone knows. */
    suspend fun list(): List<GroupRow> {
        val arr = JSONObject(Api.request("GET", "/api/groups")).getJSONArray("groups")
        return (0 until arr.length()).map { i ->
            val g = arr.getJSONObject(i)
            val id = g.getInt("id")
            val st = lock.withLock { local(id).state }
            val history = engine.store.history(convOf(id))
            val last = history.lastOrNull()
            GroupRow(
                id, st?.name?.ifBlank { null } ?: "Group", g.optString("role", "member"), g.optInt("memberCount"),
                last, g.optInt("unread"), st?.picture, st?.description ?: "",
                last?.ts ?: g.optString("lastMessageAt").takeIf { it.isNotEmpty() && it != "null" }?.let { Instant.parse(it).toEpochMilli() } ?: 0L,
                g.optLong("mutedUntil"), history.filter { it.from != myUserId }.takeLast(g.optInt("unread")).any { myUserId in it.mentions },
            )
        }
    }

    /** The group with its members and settings. */
    suspend fun group(gid: Int): GroupInfo {
        val o = JSONObject(Api.request("GET", "/api/groups/$gid"))
        val arr = o.getJSONArray("members")
        val members = (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            GroupMember(m.getInt("id"), m.getString("username"), m.optString("display_name").ifBlank { m.getString("username") },
                m.optString("avatar_url").takeIf { it.isNotEmpty() && it != "null" }, m.optString("role", "member"))
        }
        return GroupInfo(o.getInt("id"), o.getInt("epoch"), o.optBoolean("onlyAdminsPost"), o.optString("role", "member"), members,
            o.optLong("mutedUntil"), o.optBoolean("autoApprove"), o.optBoolean("membersCanAdd"), o.optBoolean("membersCanEditInfo"), o.optInt("historyCount"))
    }

    /** A new group of me and [usernames], named [name] for its members only. */
    suspend fun create(name: String, usernames: List<String>): Int {
        val r = JSONObject(Api.request("POST", "/api/groups", JSONObject().put("usernames", JSONArray(usernames))))
        val gid = r.getInt("id")
        setInfo(gid, name, "")
        return gid
    }

    // ── sending ───────────────────────────────────────────────────────

    /** A text to the group: stored here at once (shown through [onPending]), then sealed and sent;
     *  a failure marks it failed and goes to [onFail]. */
    suspend fun sendText(
        gid: Int, text: String, replyToMid: String?, mentions: List<Int> = emptyList(), rich: String? = null,
        linkPreview: String? = null, onPending: (ChatMessage) -> Unit = {}, onFail: (ChatMessage) -> Unit = {},
        autofill: Boolean = false,
    ): ChatMessage {
        val local = ChatMessage(UUID.randomUUID().toString(), null, convOf(gid), myUserId, System.currentTimeMillis(), "text", text,
            replyToMid, "sending", mentions = mentions, rich = rich, linkPreview = linkPreview)
        engine.store.append(local)
        onPending(local)
        val body = JSONObject().put("t", "text").put("text", text).put("reply", replyToMid ?: JSONObject.NULL)
            .put("mentions", JSONArray(mentions)).put("rich", rich ?: JSONObject.NULL).put("pv", linkPreview ?: JSONObject.NULL)
        return try {
            val (id, at) = post(gid, "msg", local.mid, body)
            val sent = local.copy(serverId = id, ts = at, status = "sent")
            engine.store.update(sent.convId, sent.mid) { sent }
            sent
        } catch (e: Exception) {
            val failed = local.copy(status = "failed")
            engine.store.update(failed.convId, failed.mid) { failed }
            onFail(failed)
            if (e is ApiException && e.status == 403) throw e
            failed
        }
    }

    /** A photo, video, file or voice note already uploaded ([ref]) as a group message; [albumTag] groups an album. */
    suspend fun sendMedia(
        gid: Int, ref: MediaRef, type: String, caption: String, replyToMid: String? = null, albumTag: String? = null,
        autofill: Boolean = false, pendingKey: String? = null, key: String? = pendingKey, forwarded: Boolean = false,
    ): ChatMessage {
        val local = ChatMessage(key ?: UUID.randomUUID().toString(), null, convOf(gid), myUserId, System.currentTimeMillis(), type, caption,
            replyToMid, "sending", ref, album = albumTag, forwarded = forwarded)
        engine.store.append(local)
        val body = JSONObject().put("t", "media").put("type", type).put("text", caption).put("media", ref.toJson())
            .put("album", albumTag ?: JSONObject.NULL).put("reply", replyToMid ?: JSONObject.NULL).put("fwd", forwarded)
        val (id, at) = post(gid, "msg", local.mid, body)
        val sent = local.copy(serverId = id, ts = at, status = "sent")
        engine.store.update(sent.convId, sent.mid) { sent }
        return sent
    }

    /** A sticker ("packId/stickerId") as a group message, maybe a reply. */
    suspend fun sendSticker(gid: Int, packId: String, stickerId: String, replyToMid: String? = null, forwarded: Boolean = false): ChatMessage {
        val local = ChatMessage(UUID.randomUUID().toString(), null, convOf(gid), myUserId, System.currentTimeMillis(), "sticker", "$packId/$stickerId",
            replyToMid, "sending", forwarded = forwarded)
        engine.store.append(local)
        val (id, at) = post(gid, "msg", local.mid, JSONObject().put("t", "sticker").put("text", local.text)
            .put("reply", replyToMid ?: JSONObject.NULL).put("fwd", forwarded))
        val sent = local.copy(serverId = id, ts = at, status = "sent")
        engine.store.update(sent.convId, sent.mid) { sent }
        return sent
    }

    suspend fun edit(gid: Int, mid: String, text: String) {
        post(gid, "meta", UUID.randomUUID().toString(), JSONObject().put("t", "edit").put("target", mid).put("text", text))
        engine.store.update(convOf(gid), mid) { it.copy(text = text, edited = true) }
    }

    suspend fun react(gid: Int, mid: String, emoji: String) {
        post(gid, "meta", UUID.randomUUID().toString(), JSONObject().put("t", "react").put("target", mid).put("emoji", emoji))
        engine.store.update(convOf(gid), mid) { reacted(it, myUserId, emoji) }
    }

    suspend fun vote(gid: Int, mid: String, choices: List<Int>) {
        post(gid, "meta", UUID.randomUUID().toString(), JSONObject().put("t", "vote").put("target", mid).put("choices", JSONArray(choices)))
        engine.store.update(convOf(gid), mid) { it.copy(votes = it.votes + (myUserId to choices)) }
    }

    /** The group's name and description, sealed for its members (admins, or anyone the group lets). */
    suspend fun setInfo(gid: Int, name: String, description: String) {
        shareState(gid) { cur, seq -> GroupState(name.trim(), description.trim().take(300), seq, myUserId, cur?.picture) }
    }

    /** A group call's key, sealed to the group like a message; each member's phone hands it to [onCallKey]. */
    suspend fun announceCall(gid: Int, callId: String, key: ByteArray, video: Boolean) {
        post(gid, "callkey", UUID.randomUUID().toString(), JSONObject().put("t", "callkey").put("callId", callId).put("key", b64(key)).put("video", video))
    }
    var onCallKey: ((gid: Int, callId: String, key: ByteArray, video: Boolean) -> Unit)? = null

    /** The group's photo ([picture], already uploaded), or none; sealed for its members like the name,
     *  with the invite link kept, and the link's preview shows it too. */
    suspend fun setPicture(gid: Int, picture: MediaRef?) {
        shareState(gid) { cur, seq -> GroupState(cur?.name ?: "", cur?.description ?: "", seq, myUserId, picture) }
        runCatching { refreshInvitePreview(gid) }
    }

    /** Seals [body] with my chain for the group's current epoch and posts it; a stale epoch makes a
     *  new chain (handed to every member device again) and tries once more. */
    private suspend fun post(gid: Int, kind: String, clientId: String, body: JSONObject): Pair<Int, Long> {
        body.put("mid", clientId)
        var attempt = 0
        while (true) {
            val info = group(gid)
            val envelope = lock.withLock {
                val l = local(gid)
                if (l.chain == null || l.chainEpoch != info.epoch) handOut(gid, l, info)
                val (sealed, next) = GroupCrypto.encrypt(l.chain!!, gid, myUserId, engine.deviceId, body.toString().toByteArray())
                l.chain = next
                save(gid, l)
                b64(sealed)
            }
            try {
                val r = JSONObject(Api.request("POST", "/api/groups/$gid/messages",
                    JSONObject().put("epoch", info.epoch).put("kind", kind).put("envelope", envelope).put("clientId", clientId)))
                return r.getInt("id") to (isoToMs(r.optString("createdAt")) ?: System.currentTimeMillis())
            } catch (e: ApiException) {
                if (e.status != 409 || ++attempt > 2) throw e
            }
        }
    }

    /** A new chain of mine for this epoch, handed pairwise to every other member device. */
    private suspend fun handOut(gid: Int, l: Local, info: GroupInfo) {
        val chain = GroupCrypto.newChain()
        val dist = GroupCrypto.distribution(chain, gid)
        var attempt = 0
        while (true) {
            val devices = Api.e2eDevices(info.members.map { it.id }.distinct())
                .filter { !(it.userId == myUserId && it.deviceId == engine.deviceId) }
            val items = JSONArray()
            for (d in devices) items.put(JSONObject().put("userId", d.userId).put("deviceId", d.deviceId).put("kind", "skey")
                .put("ciphertext", engine.wrapFor(d.userId, d.deviceId, dist)))
            try {
                Api.request("POST", "/api/groups/$gid/direct", JSONObject().put("items", items))
                break
            } catch (e: ApiException) {
                if (e.status != 409 || ++attempt > 2) throw e
            }
        }
        l.chain = chain
        l.chainEpoch = info.epoch
    }

    // ── receiving ─────────────────────────────────────────────────────

    /** Reads this device's pairwise inbox (sender chains, welcomes), then the group's new messages,
     *  and keeps what they say in the chat store and the group's state. */
    suspend fun receive(gid: Int, first: Boolean = false) = lock.withLock {
        readInbox()
        val l = local(gid)
        if (!l.historyAsked) askHistory(gid, l)
        val o = JSONObject(Api.request("GET", "/api/groups/$gid/messages?after=${l.after}&limit=200"))
        val arr = o.getJSONArray("messages")
        var missing: Int? = null
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            val id = m.getInt("id")
            val from = m.getInt("senderId")
            val dev = m.getInt("senderDeviceId")
            if (from == myUserId && dev == engine.deviceId) continue
            val st = l.senders["$from:$dev"]
            if (st == null) { if (missing == null) missing = id; continue }
            val opened = runCatching { GroupCrypto.decrypt(st, gid, from, dev, unb64(m.getString("envelope"))) }.getOrNull() ?: continue
            l.senders["$from:$dev"] = opened.second
            apply(gid, l, id, from, isoToMs(m.optString("createdAt")) ?: System.currentTimeMillis(), JSONObject(String(opened.first)))
        }
        if (arr.length() > 0) l.after = (missing?.minus(1)) ?: arr.getJSONObject(arr.length() - 1).getInt("id")
        save(gid, l)
    }

    private suspend fun readInbox() {
        val items = JSONObject(Api.request("GET", "/api/groups/direct")).getJSONArray("items")
        if (items.length() == 0) return
        val done = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val gid = item.getInt("groupId")
            val from = item.getInt("senderId")
            val dev = item.getInt("senderDeviceId")
            runCatching {
                val plain = engine.unwrapFrom(from, dev, item.getString("ciphertext"))
                val l = local(gid)
                when (item.getString("kind")) {
                    "skey" -> GroupCrypto.parseDistribution(plain).let { (g, st) -> if (g == gid) l.senders["$from:$dev"] = st }
                    "state" -> JSONObject(String(plain)).let { o -> if (newer(l, stateOf(o))) l.invite = o.optString("invite").takeIf { it.isNotEmpty() && it != "null" } }
                    "history" -> JSONObject(String(plain)).let { o -> if (o.optInt("g") == gid) keepHistory(gid, o.getJSONArray("m")) }
                }
                save(gid, l)
            }
            done.put(item.getInt("id"))
        }
        Api.request("POST", "/api/groups/direct/ack", JSONObject().put("ids", done))
    }

    /** One opened group message: a new message, a change to one, or the group's new state. */
    private suspend fun apply(gid: Int, l: Local, id: Int, from: Int, at: Long, b: JSONObject) {
        val conv = convOf(gid)
        val target = b.optString("target")
        when (b.optString("t")) {
            "text" -> engine.store.append(ChatMessage(b.getString("mid"), id, conv, from, at, "text", b.optString("text"),
                b.optString("reply").takeIf { it.isNotEmpty() && it != "null" }, "delivered",
                mentions = b.optJSONArray("mentions")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList(),
                rich = b.optString("rich").takeIf { it.isNotEmpty() && it != "null" },
                linkPreview = b.optString("pv").takeIf { it.isNotEmpty() && it != "null" }))
            "media" -> engine.store.append(ChatMessage(b.getString("mid"), id, conv, from, at, b.optString("type", "file"), b.optString("text"),
                b.optString("reply").takeIf { it.isNotEmpty() && it != "null" }, "delivered",
                runCatching { MediaRef.from(b.getJSONObject("media")) }.getOrNull(), album = b.optString("album").takeIf { it.isNotEmpty() && it != "null" },
                forwarded = b.optBoolean("fwd")))
            "sticker" -> engine.store.append(ChatMessage(b.getString("mid"), id, conv, from, at, "sticker", b.optString("text"),
                b.optString("reply").takeIf { it.isNotEmpty() && it != "null" }, "delivered", forwarded = b.optBoolean("fwd")))
            "edit" -> engine.store.update(conv, target) { if (it.from == from) it.copy(text = b.optString("text"), edited = true) else it }
            "react" -> engine.store.update(conv, target) { reacted(it, from, b.optString("emoji")) }
            "vote" -> engine.store.update(conv, target) { m ->
                m.copy(votes = m.votes + (from to b.optJSONArray("choices").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getInt(it) } }))
            }
            "callkey" -> onCallKey?.invoke(gid, b.getString("callId"), unb64(b.getString("key")), b.optBoolean("video"))
            "state" -> if (newer(l, stateOf(b))) l.invite = b.optString("invite").takeIf { it.isNotEmpty() && it != "null" }
        }
    }

    // ── membership and settings ───────────────────────────────────────

    suspend fun addMembers(gid: Int, usernames: List<String>) {
        Api.request("POST", "/api/groups/$gid/members", JSONObject().put("usernames", JSONArray(usernames)))
    }
    suspend fun remove(gid: Int, userId: Int) { Api.request("DELETE", "/api/groups/$gid/members/$userId") }
    suspend fun leave(gid: Int) {
        Api.request("POST", "/api/groups/$gid/leave")
        lock.withLock { locals.remove(gid); runCatching { vault.delete('g', "$gid") } }
    }
    suspend fun setRole(gid: Int, userId: Int, role: String) {
        Api.request("PUT", "/api/groups/$gid/members/$userId/role", JSONObject().put("role", role))
    }
    suspend fun setOnlyAdminsPost(gid: Int, on: Boolean) = settings(gid, "onlyAdminsPost", on)
    suspend fun setMembersCanAdd(gid: Int, on: Boolean) = settings(gid, "membersCanAdd", on)
    suspend fun setMembersCanEditInfo(gid: Int, on: Boolean) = settings(gid, "membersCanEditInfo", on)
    suspend fun setAutoApprove(gid: Int, on: Boolean) = settings(gid, "autoApprove", on)
    suspend fun setHistoryCount(gid: Int, count: Int) = settings(gid, "historyCount", count)
    private suspend fun settings(gid: Int, key: String, value: Any) {
        Api.request("PATCH", "/api/groups/$gid/settings", JSONObject().put(key, value))
    }
    /** Deleted for everyone (admin). */
    suspend fun delete(gid: Int) {
        Api.request("DELETE", "/api/groups/$gid")
        lock.withLock { locals.remove(gid); runCatching { vault.delete('g', "$gid") } }
    }

    /** A new invite link (admin): the server keeps a code and the preview sealed under a key
     *  that only the link carries, after '#'. The link reaches the members inside the group's state. */
    suspend fun makeInvite(gid: Int): String {
        val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        val st = lock.withLock { local(gid).state }
        val code = JSONObject(Api.request("POST", "/api/groups/$gid/invite", JSONObject().put("preview", sealPreview(st, key)))).getString("code")
        val link = "$BASE/g/$code#" + Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        lock.withLock { local(gid).invite = link; save(gid, local(gid)) }
        shareState(gid)
        return link
    }
    /** The invite link turned off (admin). */
    suspend fun dropInvite(gid: Int) {
        Api.request("DELETE", "/api/groups/$gid/invite")
        lock.withLock { local(gid).invite = null; save(gid, local(gid)) }
        shareState(gid)
    }
    fun inviteLink(gid: Int): String? = locals[gid]?.invite
    /** After a rename or a new photo, the link's preview says the same. */
    suspend fun refreshInvitePreview(gid: Int) {
        val (link, st) = lock.withLock { local(gid).let { it.invite to it.state } }
        val key = link?.substringAfter('#', "")?.takeIf { it.isNotEmpty() } ?: return
        Api.request("PUT", "/api/groups/$gid/invite",
            JSONObject().put("preview", sealPreview(st, Base64.decode(key, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))))
    }
    /** Posts the group's state as [make] makes it from the one held, numbered on, with the invite link kept
     *  (by default the same name, description and photo again). */
    private suspend fun shareState(gid: Int, make: (GroupState?, Int) -> GroupState =
        { st, seq -> GroupState(st?.name ?: "", st?.description ?: "", seq, myUserId, st?.picture) }) {
        val (st, link) = lock.withLock { local(gid).let { it.state to it.invite } }
        val next = make(st, (st?.seq ?: 0) + 1)
        post(gid, "state", UUID.randomUUID().toString(), stateJson(next).put("t", "state").put("invite", link ?: JSONObject.NULL))
        lock.withLock { local(gid).state = next; save(gid, local(gid)) }
    }

    suspend fun setMute(gid: Int, untilMs: Long) { Api.request("PUT", "/api/groups/$gid/mute", JSONObject().put("until", untilMs)) }

    /** New members learn the group's name and photo from an admin's device, pairwise. */
    suspend fun welcomeIfAdmin(gid: Int) {
        val info = group(gid)
        if (info.role != "admin") return
        val (st, link) = lock.withLock { local(gid).let { it.state to it.invite } }
        val plain = stateJson(st ?: return).put("invite", link ?: JSONObject.NULL).toString().toByteArray()
        val items = JSONArray()
        for (d in Api.e2eDevices(info.members.map { it.id }.filter { it != myUserId })) {
            items.put(JSONObject().put("userId", d.userId).put("deviceId", d.deviceId).put("kind", "state")
                .put("ciphertext", engine.wrapFor(d.userId, d.deviceId, plain)))
        }
        if (items.length() > 0) Api.request("POST", "/api/groups/$gid/direct", JSONObject().put("items", items))
    }

    // ── history for new members ───────────────────────────────────────

    /** Members just added ([userIds]) get the group's recent messages from an admin's phone, pairwise,
     *  as many as the group's history setting says (none when it is off). */
    suspend fun shareHistory(gid: Int, userIds: List<Int>) {
        val info = group(gid)
        if (info.role != "admin") return
        val others = userIds.filter { it != myUserId && info.members.any { m -> m.id == it } }
        if (info.historyCount <= 0 || others.isEmpty()) return
        sendHistory(gid, info.historyCount, Api.e2eDevices(others).map { it.userId to it.deviceId })
    }

    /** Answers the history requests of other devices in my groups: each asking device gets the
     *  group's recent messages from this phone's copy, then the request goes. A phone with nothing to
     *  give leaves the request to the others. */
    suspend fun fulfilHistoryRequests() {
        val arr = JSONObject(Api.request("GET", "/api/groups/history-requests")).getJSONArray("requests")
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            val gid = r.getInt("groupId")
            runCatching {
                val count = group(gid).historyCount
                if (count <= 0 || sendHistory(gid, count, listOf(r.getInt("userId") to r.getInt("deviceId"))))
                    Api.request("DELETE", "/api/groups/history-requests/${r.getInt("id")}")
            }
        }
    }

    /** The newest [count] messages of the group on this phone, sealed for each of [devices]; false when there were none. */
    private suspend fun sendHistory(gid: Int, count: Int, devices: List<Pair<Int, Int>>): Boolean {
        val msgs = engine.store.history(convOf(gid)).filter { it.serverId != null && !it.deleted && !it.viewOnce && it.type != "system" }
            .sortedBy { it.ts }.takeLast(count)
        if (msgs.isEmpty() || devices.isEmpty()) return false
        val plain = JSONObject().put("g", gid).put("m", JSONArray(msgs.map { it.copy(status = "delivered", starred = false).toJson() }))
            .toString().toByteArray()
        val items = JSONArray()
        for ((u, d) in devices) items.put(JSONObject().put("userId", u).put("deviceId", d).put("kind", "history")
            .put("ciphertext", engine.wrapFor(u, d, plain)))
        Api.request("POST", "/api/groups/$gid/direct", JSONObject().put("items", items))
        return true
    }

    /** Shared history kept in the group's conversation; messages this phone has already stay as they are. */
    private suspend fun keepHistory(gid: Int, arr: JSONArray) {
        for (i in 0 until arr.length()) runCatching {
            val m = ChatMessage.from(arr.getJSONObject(i))
            engine.store.append(m.copy(convId = convOf(gid), status = if (m.from == myUserId) "sent" else "delivered", starred = false))
        }
    }

    /** The first time this phone reads a group it knows nothing of, having joined after it had messages
     *  (the server's `joinedAfter`), it asks the other devices for the group's recent messages (when the
     *  group shares history). */
    private suspend fun askHistory(gid: Int, l: Local) {
        runCatching {
            val g = JSONObject(Api.request("GET", "/api/groups/$gid"))
            if (g.optInt("joinedAfter") > 0 && g.optInt("historyCount") > 0 && engine.store.history(convOf(gid)).isEmpty())
                Api.request("POST", "/api/groups/$gid/history-requests")
            l.historyAsked = true
        }
    }

    // ── this phone's copy ─────────────────────────────────────────────

    private suspend fun local(gid: Int): Local = locals.getOrPut(gid) {
        val rec = runCatching { vault.get('g', "$gid") }.getOrNull() ?: return@getOrPut Local()
        val o = JSONObject(String(rec.data))
        Local(
            o.optJSONObject("chain")?.let { c -> SenderChain(c.getInt("k"), c.getInt("i"), unb64(c.getString("c")), unb64(c.getString("p")), unb64(c.getString("s"))) },
            o.optInt("epoch"),
            HashMap<String, SenderState>().also { m -> o.optJSONObject("senders")?.let { s -> s.keys().forEach { k -> m[k] = senderOf(s.getJSONObject(k)) } } },
            o.optJSONObject("state")?.let { stateOf(it) }, o.optInt("after"), rec.version,
            o.optString("invite").takeIf { it.isNotEmpty() && it != "null" },
            o.optBoolean("historyAsked"),
        )
    }

    private suspend fun save(gid: Int, l: Local) {
        val o = JSONObject().put("epoch", l.chainEpoch).put("after", l.after).put("invite", l.invite ?: JSONObject.NULL).put("historyAsked", l.historyAsked)
        l.chain?.let { c -> o.put("chain", JSONObject().put("k", c.keyId).put("i", c.iteration).put("c", b64(c.chainKey)).put("p", b64(c.signingPub)).put("s", b64(c.signingPriv))) }
        o.put("senders", JSONObject().also { s -> l.senders.forEach { (k, v) -> s.put(k, senderJson(v)) } })
        l.state?.let { o.put("state", stateJson(it)) }
        l.version = try { vault.put('g', "$gid", o.toString().toByteArray(), l.version) }
        catch (e: ApiException) { if (e.status != 409) throw e; vault.put('g', "$gid", o.toString().toByteArray(), vault.get('g', "$gid")?.version ?: 0) }
    }

    private fun newer(l: Local, s: GroupState): Boolean {
        if (s.seq <= (l.state?.seq ?: -1) && l.state?.seq != 0) return false
        l.state = s
        return true
    }

    companion object {
        /** A group's id as a conversation id in the store: negative, so it never meets a 1:1 chat's. */
        fun convOf(gid: Int): Int = -gid
        fun groupOf(convId: Int): Int = -convId

        /**
         * Opens an invite link's preview: base64 of a 12-byte IV and AES-GCM ciphertext, under the
         * 32-byte key that the link carries (base64url) after '#', which never reaches the server.
         * Null when either is missing or they do not fit.
         */
        fun openPreview(preview: String, fragmentKey: String): JSONObject? = runCatching {
            if (preview.isEmpty() || fragmentKey.isEmpty()) return null
            val key = Base64.decode(fragmentKey, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val sealed = Base64.decode(preview, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            JSONObject(String(c.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8))
        }.getOrNull()

        /** The other half of [openPreview]: the group's name and photo for people holding the link. */
        private fun sealPreview(st: GroupState?, key: ByteArray): String {
            val plain = JSONObject().put("n", st?.name ?: "").also { o -> st?.picture?.let { o.put("p", it.toJson()) } }.toString().toByteArray()
            val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            return b64(iv + c.doFinal(plain))
        }

        private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)
        private fun isoToMs(s: String?): Long? = s?.takeIf { it.isNotEmpty() && it != "null" }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

        private fun reacted(m: ChatMessage, who: Int, emoji: String) =
            m.copy(reactions = if (emoji.isEmpty()) m.reactions - who else m.reactions + (who to emoji))

        private fun stateJson(s: GroupState) = JSONObject().put("name", s.name).put("description", s.description)
            .put("seq", s.seq).put("by", s.by).also { o -> s.picture?.let { o.put("picture", it.toJson()) } }
        private fun stateOf(o: JSONObject) = GroupState(o.optString("name"), o.optString("description"), o.optInt("seq"), o.optInt("by"),
            o.optJSONObject("picture")?.let { runCatching { MediaRef.from(it) }.getOrNull() })

        private fun senderJson(s: SenderState) = JSONObject().put("k", s.keyId).put("i", s.iteration).put("c", b64(s.chainKey)).put("p", b64(s.signingPub))
            .put("x", JSONObject().also { x -> s.skipped.forEach { (n, mk) -> x.put(n.toString(), JSONArray().put(b64(mk.key)).put(b64(mk.nonce))) } })
        private fun senderOf(o: JSONObject) = SenderState(o.getInt("k"), o.getInt("i"), unb64(o.getString("c")), unb64(o.getString("p")),
            HashMap<Int, MessageKey>().also { m -> o.optJSONObject("x")?.let { x -> x.keys().forEach { k -> val a = x.getJSONArray(k); m[k.toInt()] = MessageKey(unb64(a.getString(0)), unb64(a.getString(1))) } } })
    }
}
