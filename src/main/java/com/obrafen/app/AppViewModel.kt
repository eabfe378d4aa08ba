package com.obrafen.app

import org.json.JSONArray
import android.content.Context
import android.content.SharedPreferences
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.UUID
import com.obrafen.app.createAccount as createAccountJob
import com.obrafen.app.chooseAvatar as chooseAvatarJob
import com.obrafen.app.setMode as setModeJob
import com.obrafen.app.setPush as setPushJob

private const val KAT_ARGON2 = "729c7a54441bc13559bdca71348c4e554599e719c08a952601ed5c83618c1bbd"
private const val KAT_HKDF = "e83f099ad5193d867737fb9808cad6ca28995457595d737fc608005b8e56b07f"
// Self-test input: Argon2id(KAT_PASSWORD, KAT_SALT, 1 pass, 64 KiB), then HKDF "vault-id".
private val KAT_PASSWORD = "password".toByteArray()
private val KAT_SALT = "somesalt".toByteArray()

// Lock grace period in milliseconds.
private const val LOCK_GRACE_MS = 60_000L

/**
 * The app's one view model: the boot sequence, the area the user is in, and the state the
 * screens observe. The jobs' bodies live in the AppViewModel.xxx extension files.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val application: Application @JvmName("application") get() = getApplication()

    // ── boot ──────────────────────────────────────────────────────────
    var phase by mutableStateOf(Phase.Idle)
    var progress by mutableStateOf(0f)
    var label by mutableStateOf("")
    var ready by mutableStateOf(false)
    private var bootJob: Job? = null

    var wipedAtStart = 0
    var boxes: List<Conversation> = emptyList()
    var rejected: Set<Int> = emptySet()
    var ownDevices: List<MyDevice> = emptyList()
    var pinned: Set<String> = emptySet()
    var update by mutableStateOf<UpdateInfo?>(null)
    var signupOptions by mutableStateOf<Api.SignupOptions?>(null)

    /** Runs the boot steps in order; the first failure stops it in [Phase.Failed]. */
    fun start() {
        if (bootJob?.isActive == true) return
        bootJob = viewModelScope.launch {
            progress = 0f
            try {
                step(Phase.Wipe, "Tidying up", 0.15f) { BootWipeAction(this@AppViewModel)() }
                step(Phase.SelfTest, "Checking encryption", 0.35f) { BootSelfTestAction(this@AppViewModel)() }
                step(Phase.LoadData, "Loading", 0.55f) { bootLoadData() }
                step(Phase.Server, "Connecting", 0.8f) { bootReachServer() }
                step(Phase.Update, "Checking for updates", 1f) { checkUpdateOnBoot() }
                label = "Ready"
                phase = Phase.Done
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                label = "Can't start: " + (e.message ?: e.javaClass.simpleName)
                phase = Phase.Failed
            }
        }
    }

    private suspend fun step(p: Phase, text: String, upTo: Float, work: suspend () -> Unit) {
        phase = p; label = text
        work()
        progress = upTo
    }

    /** The splash has played out: show the app. */
    fun markReady() { ready = true }

    /** Known-answer test of the key derivation, so a broken KDF never seals anything. */
    suspend fun cryptoSelfTest() = withContext(Dispatchers.Default) {
        val master = Crypto.kdf.argon2id(KAT_PASSWORD, KAT_SALT, 1, 64)
        check(VaultCrypto.hex(master) == KAT_ARGON2) { "Argon2 self-test failed" }
        check(VaultCrypto.hex(VaultCrypto.hkdf(master, "vault-id")) == KAT_HKDF) { "HKDF self-test failed" }
    }

    /** Reaches the server and reads what sign-up it offers; throws when it can't be reached. */
    suspend fun reachServer() { signupOptions = Api.signupOptions(); resumeSavedSignIn() }

    // ── session ───────────────────────────────────────────────────────
    var me by mutableStateOf<Profile?>(null)
    val profileId: Int get() = me?.id ?: 0
    val signedIn: Boolean get() = me != null
    var staysSignedIn by mutableStateOf(false)
    var lockGraceMs by mutableStateOf(LOCK_GRACE_MS)
    private var deviceAuth: ((title: String, done: (Boolean) -> Unit) -> Unit)? = null
    var calls by mutableStateOf<CallManager?>(null)
    var groupCalls by mutableStateOf<GroupCallManager?>(null)

    fun setDeviceAuth(auth: (title: String, done: (Boolean) -> Unit) -> Unit) { deviceAuth = auth }

    /** Forgets the keys held in memory; the user signs in again. */
    fun lock() {
        tokenJob?.cancel()
        purgeJob?.cancel()
        socket?.close(); socket = null
        stopCalls()
        Session.wipe()
        engine = null
        groupEngine = null
        me = null
        account = Account.Form
    }

    // ── areas, screen and notifications ───────────────────────────────
    var privateArea by mutableStateOf(false)
    var inviteTick by mutableStateOf(0)
    var screenOffCount by mutableStateOf(0)
    var visible by mutableStateOf(true)
    var lockedFolderOpen by mutableStateOf(false)
    var openConversation by mutableStateOf<Conversation?>(null)
    var viewing by mutableStateOf<ChatMessage?>(null)
    /** A conversation a notification asked for, opened once the messenger is in use. */
    var pendingOpen: Int? = null
    /** A link the app was opened with, handled once the messenger is in use. */
    var pendingLink: Uri? = null

    /** Enters the messenger; [sealed] is the private area that keeps nothing on the phone. */
    fun enterArea(sealed: Boolean) { privateArea = sealed }

    /** Back to the wallpaper face; leaving the private area ends its session. */
    fun leaveArea() {
        if (privateArea) lock()
        privateArea = false
    }

    fun screenOff() { screenOffCount++ }
    /** Coming back into view fetches what waited on the server meanwhile. */
    fun appVisible(v: Boolean) {
        visible = v
        val eng = engine ?: return
        if (v) viewModelScope.launch { AppVisibleAction(eng, this@AppViewModel)() }
    }
    fun closeLockedFolder() { lockedFolderOpen = false }
    /** A notification's conversation opens once the messenger is signed in; the tap goes into the
     *  messenger as an arriving invite does (HomeRoot watches [inviteTick]). */
    fun openFromNotification(convId: Int?) {
        if (convId == null) return
        pendingOpen = convId
        inviteTick++
        if (signedIn) viewModelScope.launch { runCatching { loadPreviews() } }
    }
    /** A link into the app: the Google sign-up's return, or one kept for the messenger. */
    fun handleDeepLink(uri: Uri) {
        if (uri.scheme == "obrafen" && uri.host == "signup") {
            signUpGoogle = SignUpIdentity(uri.getQueryParameter("ticket"), uri.getQueryParameter("email"),
                uri.getQueryParameter("name"), viaEmail = false)
            signingUp = true
        } else {
            pendingLink = uri
            // An invite link takes you into the messenger wherever you are.
            if (uri.pathSegments.size >= 2 && uri.pathSegments[0] in listOf("u", "g")) inviteTick++
            if (signedIn) openPendingLink()
        }
    }

    /** The question an invite link asks (who or which group, and what confirming does). */
    class InviteDialog(val title: String, val body: String, val confirm: String = "", val seedBitmap: Bitmap? = null, val onConfirm: (() -> Unit)? = null)
    var inviteDialog by mutableStateOf<InviteDialog?>(null)

    /** The kept invite link (`/u/<username>` or `/g/<code>#<key>`), once the messenger is signed in. */
    fun openPendingLink() {
        val uri = pendingLink ?: return
        val seg = uri.pathSegments.takeIf { it.size >= 2 && it[0] in listOf("u", "g") } ?: return
        pendingLink = null
        viewModelScope.launch { handleInviteLink(seg[0], seg[1], uri.toString()) }
    }

    // ── sign-up ───────────────────────────────────────────────────────
    val signUpOpen: Boolean get() = signupOptions?.open ?: true
    val signUpEmailOn: Boolean get() = signupOptions?.email == true
    val signUpGoogleOn: Boolean get() = signupOptions?.google == true
    var signingUp by mutableStateOf(false)
    var signUpGoogle by mutableStateOf<SignUpIdentity?>(null)
    @set:JvmName("putSignUpBusy") var signUpBusy by mutableStateOf(false)
    @set:JvmName("putSignUpError") var signUpError by mutableStateOf<String?>(null)
    var emailBusy by mutableStateOf(false)
    var emailCodeSentTo by mutableStateOf<String?>(null)

    fun openSignUp() { signUpError = null; signingUp = true }
    fun closeSignUp() { signingUp = false }
    fun setSignUpBusy(busy: Boolean) { signUpBusy = busy }
    fun setSignUpError(msg: String?) { signUpError = msg }

    fun emailSend(email: String) {
        emailBusy = true; signUpError = null
        viewModelScope.launch { sendEmailCode(email) }
    }

    /** Trades the e-mailed code for a sign-up ticket. */
    fun emailVerify(code: String) {
        val email = emailCodeSentTo ?: return
        emailBusy = true; signUpError = null
        viewModelScope.launch {
            try {
                signUpGoogle = SignUpIdentity(Api.emailVerify(email, code), email, null, viaEmail = true)
            } catch (e: ApiException) {
                signUpError = e.message ?: "That code did not work."
            } catch (e: Exception) {
                signUpError = "Could not reach Obrafen. Check your connection."
            }
            emailBusy = false
        }
    }

    fun emailAgain() { emailCodeSentTo = null }

    fun createAccount(username: String, password: String, displayName: String) {
        signUpBusy = true; signUpError = null
        viewModelScope.launch { createAccountJob(username, password, displayName) }
    }

    // ── sign-in ───────────────────────────────────────────────────────
    var account by mutableStateOf(Account.Form)
    var signInMode by mutableStateOf(SignInMode.SignIn)
    @set:JvmName("putSignInNote") var signInNote by mutableStateOf<String?>(null)
    var signInError by mutableStateOf<String?>(null)
    /** Asked when the account already has a phone: true replaces it, false adds this one. */
    var linkQuestion by mutableStateOf<CompletableDeferred<Boolean>?>(null)
    var engine: MessagingEngine? = null
        private set

    fun startSignIn() { signingUp = false; signInMode = SignInMode.SignIn; account = Account.Form }
    fun setSignInNote(note: String?) { signInNote = note }

    /** Signs in: keys from the password, the server session, the vault, then this device. In the
     *  Previous mode [secret] is the password the chats were kept under. */
    fun submit(username: String, secret: CharArray) {
        account = Account.Working; signInError = null
        val previous = movingFrom
        viewModelScope.launch {
            try {
                if (previous != null && signInMode == SignInMode.Previous) openPrevious(previous, SignIn(previous.second.username, secret))
                else signIn(SignIn(username.trim(), secret))
                signInNote = null
                account = Account.SignedIn
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                signInError = e.message ?: "Could not sign in."
                account = Account.Form
            } catch (e: Exception) {
                signInError = "Could not reach Obrafen. Check your connection."
                account = Account.Form
            } finally {
                secret.fill('\u0000')
            }
        }
    }

    private suspend fun signIn(s: SignIn) {
        val keys = withContext(Dispatchers.Default) { deriveRootKeys(SignIn(s.username, s.password.copyOf())) }
        val profile = Api.login(s.username, String(s.password))
        val opened = Api.vaultOpen(keys.id)
        if (opened == null) {
            try {
                createVault(keys, profile)
            } catch (e: ApiException) {
                if (e.message != "vault_exists") throw e
                // The chats are kept under an earlier password: ask for it (or start again).
                movingFrom = Triple(keys, profile, s.password.copyOf())
                signInMode = SignInMode.Previous
                throw ApiException(409, "Your chats are still locked with your previous password.")
            }
        } else {
            val root = VaultRootV2.from(VaultCrypto.open(keys.rootKey, VaultCrypto.ROOT_AAD_V2, opened.first))
            Session.rootVersion = opened.second
            Session.vault = VaultClient(keys.withRecordKeys(root.recordKey, root.nameKey))
        }
        keys.wipe()
        finishSignIn(profile, s.password)
    }

    /** The new keys and profile (and the account's password) while the chats still sit under an earlier password. */
    private var movingFrom: Triple<RootKeys, Profile, CharArray>? = null

    private suspend fun createVault(keys: RootKeys, profile: Profile) {
        val (recordKey, nameKey) = VaultCrypto.newRecordKeys()
        val root = VaultRootV2(profile.id, profile.username, recordKey, nameKey)
        Api.vaultCreate(keys.id, VaultCrypto.seal(keys.rootKey, VaultCrypto.ROOT_AAD_V2, root.toBytes()))
        Session.rootVersion = 1
        Session.vault = VaultClient(keys.withRecordKeys(recordKey, nameKey))
    }

    /** Opens the vault with the previous password (either kind of key) and moves it to the new keys. */
    private suspend fun openPrevious(moving: Triple<RootKeys, Profile, CharArray>, old: SignIn) {
        val (keys, profile, password) = moving
        val byPassword = withContext(Dispatchers.Default) { previousRootKeys(profile.username, SignIn(old.username, old.password.copyOf())) }
        val v2 = Api.vaultOpen(byPassword.id)
        if (v2 != null) {
            val root = VaultRootV2.from(VaultCrypto.open(byPassword.rootKey, VaultCrypto.ROOT_AAD_V2, v2.first))
            Session.vault = VaultClient(byPassword.withRecordKeys(root.recordKey, root.nameKey))
            Session.rootVersion = v2.second
        } else {
            val v1 = withContext(Dispatchers.Default) { previousVaultKeys(profile.username, old) }
            val opened = Api.vaultOpen(v1.id) ?: throw ApiException(403, "That is not your previous password.")
            VaultRoot.from(VaultCrypto.open(v1.rootKey, VaultCrypto.ROOT_AAD, opened.first))
            Session.vault = VaultClient(v1)
            Session.rootVersion = opened.second
        }
        moveVault(keys, profile, profile.username)
        keys.wipe()
        finishSignIn(profile, password)
        password.fill('\u0000')
    }

    /** Drops the vault kept under the earlier password and starts a new one. */
    fun startAgain() {
        val (keys, profile, password) = movingFrom ?: return
        account = Account.Working; signInError = null
        viewModelScope.launch {
            try {
                Api.vaultWipe()
                createVault(keys, profile)
                keys.wipe(); password.fill('\u0000')
                finishSignIn(profile)
                account = Account.SignedIn
            } catch (e: Exception) {
                signInError = e.message ?: "Could not start again."
                account = Account.Form
            }
        }
    }

    /** Seals the open vault's record keys under [keys] and moves the vault to their id. */
    suspend fun moveVault(keys: RootKeys, my: Profile, username: String) {
        val vault = Session.vault ?: error("No vault is open")
        val root = VaultRootV2(my.id, username, vault.keys.recordKey, vault.keys.nameKey)
        Session.rootVersion = Api.vaultRekey(Session.rootVersion, keys.id,
            VaultCrypto.seal(keys.rootKey, VaultCrypto.ROOT_AAD_V2, root.toBytes()))
        Session.vault = VaultClient(keys.withRecordKeys(vault.keys.recordKey.copyOf(), vault.keys.nameKey.copyOf()))
    }

    /** [password], when signed in with one, binds the session to the device the vault keeps. */
    private suspend fun finishSignIn(profile: Profile, password: CharArray? = null) {
        movingFrom = null
        signInMode = SignInMode.SignIn
        val vault = Session.vault!!
        Session.me = profile
        val eng = MessagingEngine(profile.id, vault, ChatStore(vault))
        eng.setup(onNewToken = {}, replaceOthers = {
            CompletableDeferred<Boolean>().also { linkQuestion = it }.await().also { linkQuestion = null }
        }, bindDevice = password?.let { p -> { id -> Api.loginForDevice(profile.username, String(p), id) == id } })
        engine = eng
        me = profile
        socket = RealtimeSocket(viewModelScope, { Session.token }, { type, payload -> handleEvent(type, payload) }, ::syncPending)
            .also { it.open() }
        watchNetwork()
        startCalls(eng, profile)
        purgeJob = viewModelScope.launch { while (true) { delay(60_000); purgeExpired(eng) } }
        viewModelScope.launch { registerPushAfterSignIn() }
        groupEngine = GroupEngine(profile.id, eng, vault)
        startGroupCalls(eng, profile, groupEngine!!)
        viewModelScope.launch {
            runCatching { loadPreviewsAfterSignIn() }; runCatching { loadSettingsAfterSignIn() }; runCatching { refreshGroups() }
            openPendingLink()
            processOutbox()   // What a stopped app never sent goes out now
            fulfilHistory()   // New members who asked for a group's history while this phone was away
        }
        tokenJob = viewModelScope.launch { keepRootTokenFresh(profile) }
    }

    @set:JvmName("putPushOn") var pushOn by mutableStateOf(false)
    var socket: RealtimeSocket? = null
        private set
    /** The error line shown over the chats (and over the sign-in when it ended the session). */
    @set:JvmName("putChatError") var chatError by mutableStateOf<String?>(null)

    fun setChatError(msg: String?) { chatError = msg }

    /** This phone stops getting pushes, forgets the saved sign-in, and the session ends. */
    fun logout() {
        viewModelScope.launch {
            Push.unregister(application)
            pushOn = false
            forgetSavedSignIn()
            lock()
        }
    }
    fun forgetSavedSignIn() = SavedSignIn.clear(application)

    /** A frame from the live connection. */
    suspend fun handleEvent(type: String, payload: JSONObject) {
        when (type) {
            "session_killed" -> handleSignedOut()
            "friends_changed" -> runCatching { refreshPeople() }
            // A group's news; its messages are fetched and opened here.
            "group_message", "group_updated", "group_join_request" -> groupNews(payload.getInt("groupId"))
            // An admin's phone tells the new members the group's name and photo, and shares its recent messages.
            "group_members_added" -> payload.getInt("groupId").let { gid ->
                val added = payload.optJSONArray("added") ?: JSONArray()
                viewModelScope.launch { welcomeAndShare(gid, added) }
                groupNews(gid)
            }
            // A new member's phone asks for a group's recent messages; this phone answers in the background.
            "group_history_request" -> viewModelScope.launch { fulfilHistory() }
            "group_removed" -> { if (groupOpen == payload.getInt("groupId")) closeGroup(); runCatching { refreshGroups() } }
            "e2e_delivery" -> engine?.let { eng ->
                if (payload.optString("kind", "message") == "status") { eng.onLiveStory(payload); runCatching { refreshStories() } }
                else eng.onLiveDelivery(payload)?.let { applyIncoming(it) }
            }
            "msg_status" -> engine?.let { eng ->
                val ids = payload.getJSONArray("messageIds").let { a -> (0 until a.length()).map { a.getInt(it) } }
                val convs = eng.markStatus(ids, payload.getString("status"))
                chatOpen?.takeIf { it in convs }?.let { chatMessages = eng.store.history(it) }
            }
            // A view-once photo or voice note was opened, by the other person or on another phone of mine.
            "view_once_opened" -> engine?.let { eng ->
                val convId = payload.getInt("conversationId")
                eng.viewOnceWasOpened(convId, payload.getInt("messageId"))
                if (chatOpen == convId) chatMessages = eng.store.history(convId)
            }
            "conversations_changed" -> refreshUnread()
            "system_message" -> engine?.let { eng ->
                val ts = runCatching { java.time.Instant.parse(payload.getString("createdAt")).toEpochMilli() }.getOrDefault(System.currentTimeMillis())
                eng.onSystemLine(payload.getInt("conversationId"), payload.getInt("id"), payload.getInt("senderId"), payload.getString("event"), ts)
                    ?.let { showLocal(it) }
                refreshUnread()
            }
            "msg_deleted", "msg_reaction" -> engine?.let { eng ->
                eng.applyRemote(payload.getInt("messageId"), type == "msg_deleted",
                    payload.optInt("userId"), if (payload.isNull("emoji")) null else payload.optString("emoji"))
                chatOpen?.let { chatMessages = eng.store.history(it) }
            }
            "call_offer", "call_answer", "call_ice_candidate", "call_ringing", "call_reject", "call_busy", "call_hangup", "call_pushed" ->
                calls?.onFrame(type, payload, ::caller)
            // A group's live call, its fullness, and the sealed signals between its members.
            "gcall_state" -> groupCalls?.onState(payload)
            "gcall_full" -> groupCalls?.onFull(payload)
            "gcall_signal" -> groupCalls?.onSignal(payload)
            "typing" -> if (payload.has("conversationId")) payload.getInt("userId").let { u ->
                typing = if (payload.optBoolean("typing")) typing + u else typing - u
            }
            "recording" -> if (payload.has("conversationId")) payload.getInt("userId").let { u ->
                recordingUsers = if (payload.optBoolean("recording")) recordingUsers + u else recordingUsers - u
            }
        }
    }
    private var tokenJob: Job? = null

    /** Keeps a refreshed token where "Normal" mode saved the sign-in. */
    suspend fun saveRootToken(token: String, profile: Profile) = withContext(Dispatchers.IO) {
        val saved = SavedSignIn.load(application) ?: return@withContext
        if (saved.userId == profile.id) SavedSignIn.save(application,
            SavedSignIn.Saved(saved.userId, saved.username, token, saved.vaultId, saved.rootKey))
    }

    // ── the lists the tabs show ───────────────────────────────────────
    @set:JvmName("putConversations") var conversations by mutableStateOf<List<Conversation>>(emptyList())
    var groups by mutableStateOf<List<GroupRow>>(emptyList())
    var friends by mutableStateOf<List<Friend>>(emptyList())
    /** Newest message per conversation, as this phone knows it. */
    @set:JvmName("putPreviews") var previews by mutableStateOf<Map<Int, ChatMessage>>(emptyMap())
    /** Users typing to me right now. */
    var typing by mutableStateOf<Set<Int>>(emptySet())
    var callLog by mutableStateOf<List<CallLogEntry>>(emptyList())
    @set:JvmName("putNotice") var notice by mutableStateOf<String?>(null)

    class CallLogEntry(val conv: Conversation, val m: ChatMessage)

    // ── the open chat ─────────────────────────────────────────────────
    var chatOpen by mutableStateOf<Int?>(null)
    @set:JvmName("putChatMessages") var chatMessages by mutableStateOf<List<ChatMessage>>(emptyList())
    @set:JvmName("putChangedKey") var changedKey by mutableStateOf<Pair<Int, Int>?>(null)
    @set:JvmName("putPlayingMid") var playingMid by mutableStateOf<String?>(null)
    val serverIdToMid = HashMap<Int, String>()
    val queueProcessorStarted = AtomicBoolean(false)
    val failedVoices = HashMap<String, Any>()
    val failedFiles = HashMap<String, Any>()
    val failedSends = HashMap<String, Any>()
    var pendingSends by mutableStateOf<List<PendingSend>>(emptyList())

    fun setChatMessages(list: List<ChatMessage>) { chatMessages = list }
    fun setChangedKey(k: Pair<Int, Int>?) { changedKey = k }

    /** Shows the chat at once from this phone's store, then marks it read, reconciles and retries. */
    fun openChat(conv: Conversation) {
        openConversation = conv; chatOpen = conv.id; chatMessages = emptyList()
        if (banner?.convId == conv.id) banner = null
        val eng = engine ?: return
        viewModelScope.launch { openChatAndSync(eng, conv.id) }
    }
    fun openChat(convId: Int) { conversations.firstOrNull { it.id == convId }?.let { openChat(it) } }
    fun closeChat() { openConversation = null; chatOpen = null; chatMessages = emptyList() }

    fun markReadFast(convId: Int) {
        conversations = conversations.map { if (it.id == convId) it.copy(unread = 0) else it }
        viewModelScope.launch { runCatching { Api.markRead(convId) } }
    }
    suspend fun refreshUnread() { runCatching { setConversations(Api.conversations()) } }

    /** A message of mine or someone else's, new or changed: into the open chat and the list's preview. */
    fun showLocal(m: ChatMessage) {
        if (chatOpen == m.convId) chatMessages = (chatMessages.filter { it.mid != m.mid } + m).sortedBy { it.ts }
        if (m.convId < 0 && groupOpen == GroupEngine.groupOf(m.convId)) groupMessages = (groupMessages.filter { it.mid != m.mid } + m).sortedBy { it.ts }
        if ((previews[m.convId]?.ts ?: 0L) <= m.ts) previews = previews + (m.convId to m)
    }
    fun mergeMessage(m: ChatMessage) = showLocal(m)

    /** A message from someone whose chat is not open, shown at the top for a moment. */
    class InAppBanner(val id: Long, val convId: Int, val title: String, val text: String, val avatarUrl: String?, val picture: MediaRef? = null)
    var banner by mutableStateOf<InAppBanner?>(null)
    fun dismissBanner() { banner = null }
    fun openFromBanner() {
        val b = banner ?: return
        banner = null
        if (b.convId < 0) openGroup(GroupEngine.groupOf(b.convId)) else openChat(b.convId)
    }
    private fun showBanner(m: ChatMessage) {
        if (chatOpen == m.convId) return   // opened meanwhile
        val c = conversations.firstOrNull { it.id == m.convId } ?: return
        val b = InAppBanner(System.nanoTime(), c.id, c.displayName, m.preview(), c.avatarUrl)
        banner = b
        viewModelScope.launch { delay(4_000); if (banner === b) banner = null }
    }
    fun applyIncoming(m: ChatMessage) {
        showLocal(m)
        if (chatOpen == m.convId && visible) markReadFast(m.convId)
        else viewModelScope.launch { refreshUnread(); if (m.from != profileId && m.type != "system") showBanner(m) }
    }

    var groupEngine: GroupEngine? = null
        private set
    var groupsLoaded = false
        private set
    /** One refresh at a time, so a list fetched earlier never replaces a later one (a group just joined). */
    private val groupsRefresh = Mutex()
    suspend fun refreshGroups() {
        val ge = groupEngine ?: return
        groupsRefresh.withLock { groups = ge.list() }
        groupsLoaded = true
    }
    fun previewOf(preview: String, fragmentKey: String): JSONObject? = GroupEngine.openPreview(preview, fragmentKey)

    // ── groups ────────────────────────────────────────────────────────
    var groupOpen by mutableStateOf<Int?>(null)
    @set:JvmName("putGroupMessages") var groupMessages by mutableStateOf<List<ChatMessage>>(emptyList())
    @set:JvmName("putGroupInfo") var groupInfo by mutableStateOf<GroupInfo?>(null)
    @set:JvmName("putGroupError") var groupError by mutableStateOf<String?>(null)
    fun setGroupMessages(list: List<ChatMessage>) { groupMessages = list }
    fun setGroupInfo(gi: GroupInfo?) { groupInfo = gi }
    fun setGroupError(msg: String?) { groupError = msg }
    /** Names of the people met in groups, for their messages. */
    var memberNames by mutableStateOf<Map<Int, String>>(emptyMap())
    fun rememberNames(gi: GroupInfo) { memberNames = memberNames + gi.members.associate { it.id to it.displayName } }

    /** The group opens at once from this phone's store, then its info and new messages come. */
    fun openGroup(gid: Int) {
        groupOpen = gid; groupMessages = emptyList(); groupInfo = null; groupError = null; groupInfoOpen = false
        if (banner?.convId == GroupEngine.convOf(gid)) banner = null
        val eng = engine ?: return
        val ge = groupEngine ?: return
        viewModelScope.launch { openGroupWork(eng, gid, this@AppViewModel, ge) }
    }
    fun closeGroup() { groupOpen = null; groupMessages = emptyList(); groupInfo = null; groupInfoOpen = false; viewModelScope.launch { runCatching { refreshGroups() } } }
    fun markGroupRead(gid: Int) {
        val upTo = groupMessages.mapNotNull { it.serverId }.maxOrNull() ?: return
        groups = groups.map { if (it.id == gid) it.copy(unread = 0) else it }
        viewModelScope.launch { runCatching { Api.request("POST", "/api/groups/$gid/read", JSONObject().put("upTo", upTo)) } }
    }
    private fun groupNews(gid: Int) {
        val ge = groupEngine ?: return
        val eng = engine ?: return
        viewModelScope.launch {
            runCatching { ge.receive(gid) }
            if (groupOpen == gid) {
                groupMessages = eng.store.history(GroupEngine.convOf(gid)); markGroupRead(gid)
                runCatching { groupInfo = ge.group(gid); loadGroupRequests(ge, gid) }
            }
            runCatching { refreshGroups() }
        }
    }

    // ── group info ────────────────────────────────────────────────────
    var groupInfoOpen by mutableStateOf(false)
    /** Per-group marks kept on this phone ("r<gid>"). */
    val groupPrefs: SharedPreferences get() = application.getSharedPreferences("group_prefs", Context.MODE_PRIVATE)
    /** Invite links I made or the group shared, by group. */
    var groupInviteLinks by mutableStateOf<Map<Int, String>>(emptyMap())
    /** Join requests waiting for the open group's admins. */
    var groupRequests by mutableStateOf<List<JSONObject>>(emptyList())

    /** Runs an action on the open group, then shows the group as the server has it; a refusal is the group's error line. */
    private fun groupAction(block: suspend (GroupEngine, Int) -> Unit) {
        val ge = groupEngine ?: return
        val gid = groupOpen ?: return
        viewModelScope.launch {
            try { block(ge, gid); groupError = null } catch (e: ApiException) { groupError = e.message }
            catch (e: IllegalStateException) { groupError = e.message }   // a refusal of the app's own, such as a file that is no picture
            catch (e: Exception) { groupError = "That did not work. Check your connection." }
            runCatching { if (groupOpen == gid) { groupInfo = ge.group(gid); loadGroupRequests(ge, gid) } }
            runCatching { refreshGroups() }
        }
    }
    fun openGroupInfo() {
        groupInfoOpen = true
        groupAction { ge, gid -> ge.receive(gid); ge.inviteLink(gid)?.let { groupInviteLinks = groupInviteLinks + (gid to it) } }
    }
    private suspend fun loadGroupRequests(ge: GroupEngine, gid: Int) {
        groupRequests = if (groupInfo?.role == "admin") JSONArray(Api.request("GET", "/api/groups/$gid/requests")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else emptyList()
    }
    fun setGroupMembersCanAdd(on: Boolean) = groupAction { ge, gid -> setGroupMembersCanAdd(ge, gid, on) }
    fun setGroupOnlyAdmins(on: Boolean) = groupAction { ge, gid -> setGroupOnlyAdmins(ge, gid, on) }
    fun setGroupMembersCanEditInfo(on: Boolean) = groupAction { ge, gid -> setGroupMembersCanEditInfo(ge, gid, on) }
    fun setGroupAutoApprove(on: Boolean) = groupAction { ge, gid -> setGroupAutoApprove(ge, gid, on) }
    fun renameGroup(name: String, description: String) = groupAction { ge, gid -> renameGroup(ge, gid, name, description) }
    fun describeGroup(description: String) = groupAction { ge, gid -> setGroupDescription(ge, gid, description) }
    /** How many recent messages new members get (0: none). */
    fun setGroupHistory(count: Int) = groupAction { ge, gid -> setGroupHistoryCount(ge, gid, count) }
    /** A new group photo from [uri], or none (null). */
    fun changeGroupPicture(uri: Uri?) = groupAction { ge, gid -> setGroupPicture(ge, gid, uri, engine ?: return@groupAction, application, this) }
    fun setMemberRole(m: GroupMember, role: String) = groupAction { ge, gid -> setGroupRole(ge, gid, m.id, role) }
    fun removeMember(m: GroupMember) = groupAction { ge, gid -> removeGroupMember(ge, gid, m.id) }
    fun muteGroup(untilMs: Long) = groupAction { ge, gid -> setGroupMute(ge, gid, untilMs) }
    fun addGroupMembers(usernames: List<String>) = groupAction { _, gid -> addGroupMembersNow(gid, usernames) }
    suspend fun addGroupMembersNow(gid: Int, usernames: List<String>) { groupEngine?.addMembers(gid, usernames) }
    /** A new link (or none), and the join requests: let in or decline. */
    suspend fun makeGroupInvite(groupId: Int) {
        val link = groupEngine?.makeInvite(groupId) ?: return
        groupInviteLinks = groupInviteLinks + (groupId to link)
    }
    fun changeGroupInvite(what: String) = groupAction { _, gid ->
        groupInviteChangeAction(what, this@AppViewModel, gid)()
        if (what != "new") { groupEngine?.dropInvite(gid); groupInviteLinks = groupInviteLinks - gid }
    }
    fun answerJoinRequest(id: Int, approve: Boolean) = groupAction { _, gid ->
        if (approve) Api.request("POST", "/api/groups/$gid/requests/$id/approve") else declineGroupRequestAction(gid, id)()
    }
    fun leaveGroup() { val ge = groupEngine ?: return; val gid = groupOpen ?: return; groupInfoOpen = false; viewModelScope.launch { leaveGroupById(ge, gid, this@AppViewModel) } }
    fun deleteGroup() = groupAction { ge, gid -> ge.delete(gid); groupInfoOpen = false; closeGroup() }

    /** A new group, named for its members only, then opened. */
    var newGroupOpen by mutableStateOf(false)
    fun createGroup(name: String, usernames: Collection<String>) {
        val ge = groupEngine ?: return
        if (name.isBlank()) { groupError = "Give the group a name."; return }
        viewModelScope.launch {
            try {
                val gid = ge.create(name.trim(), usernames.toList())
                newGroupOpen = false
                refreshGroups()
                openGroup(gid)
            } catch (e: ApiException) { groupError = e.message } catch (e: Exception) { groupError = "Could not make the group. Check your connection." }
        }
    }

    /** My choices in a group poll (none takes my vote back). */
    fun voteInPoll(m: ChatMessage, choices: List<Int>) = groupAction { ge, gid ->
        voteInPollAction(ge, gid, m, choices)
        groupMessages = engine?.store?.history(GroupEngine.convOf(gid)) ?: groupMessages
    }

    /** A text into the open group. */
    fun sendGroupText(text: String, replyTo: ChatMessage?, mentions: List<Int> = emptyList(), rich: String? = null) {
        val gid = groupOpen ?: return
        val ge = groupEngine ?: return
        val clean = text.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            try { sendGroupText(ge, gid, clean, replyTo?.mid, mentions, rich, null) }
            catch (e: ApiException) { groupError = e.message }
            if (groupOpen == gid) groupMessages = engine?.store?.history(GroupEngine.convOf(gid)) ?: groupMessages
            runCatching { refreshGroups() }
        }
    }

    /** Runs an action on the open chat, then shows the chat as the store has it; a failure is the chat's error line. */
    private fun chatJob(block: suspend (MessagingEngine, Conversation) -> Unit) {
        val eng = engine ?: return
        val c = openConversation ?: return
        viewModelScope.launch {
            try { block(eng, c) } catch (e: ApiException) { chatError = e.message } catch (e: IllegalStateException) { chatError = e.message }
            catch (e: Exception) { chatError = "That did not work. Check your connection." }
            if (chatOpen == c.id) chatMessages = eng.store.history(c.id)
        }
    }
    fun react(m: ChatMessage, emoji: String) = chatJob { eng, c -> reactInConversation(eng, c, m, emoji) }
    fun editText(m: ChatMessage, text: String) = chatJob { eng, c -> if (text.isNotBlank()) editMessage(eng, c, m, text.trim()) }
    fun toggleStar(m: ChatMessage) = chatJob { eng, _ -> toggleStarAction(eng, m) }
    fun deleteForMe(m: ChatMessage) = chatJob { eng, c -> deleteMessageForMe(m, eng, c) }
    fun deleteForAll(m: ChatMessage) = chatJob { eng, c -> deleteMessageForEveryone(m, eng, c) }

    /** When the network comes (back), what failed to go out is sent again. */
    private var network: NetworkWatchCallback? = null
    private fun watchNetwork() {
        val cm = application.getSystemService(ConnectivityManager::class.java) ?: return
        network?.let { old -> runCatching { cm.unregisterNetworkCallback(old) } }
        network = NetworkWatchCallback(Ref.BooleanRef().apply { element = true }, this)
            .also { runCatching { cm.registerDefaultNetworkCallback(it) } }
    }
    fun autoRetry() {
        val eng = engine ?: return
        viewModelScope.launch {
            for (c in conversations) runCatching { eng.retryFailed(c.id, c.otherUserId) }
            chatOpen?.let { chatMessages = eng.store.history(it) }
        }
    }

    /** Disappearing messages past their time leave this phone (checked every minute). */
    private var purgeJob: Job? = null
    private suspend fun purgeExpired(eng: MessagingEngine) {
        val changed = runCatching { eng.purgeExpired() }.getOrDefault(emptySet())
        chatOpen?.takeIf { it in changed }?.let { chatMessages = eng.store.history(it) }
        val now = System.currentTimeMillis()
        if (changed.isNotEmpty()) previews = previews.filter { (conv, p) -> conv !in changed || p.expiresAt == 0L || p.expiresAt > now }
    }

    /** Fetches what is waiting for this phone on the server and shows it. */
    suspend fun syncPending() {
        val eng = engine ?: return
        runCatching { eng.syncPending().forEach { applyIncoming(it) } }
        runCatching { refreshStories() }
    }

    /** A text to the open chat; empty text is not sent. */
    fun sendText(text: String, replyTo: ChatMessage?, rich: String? = null, linkPreview: String? = null) {
        val c = openConversation ?: return
        val eng = engine ?: return
        val clean = text.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch { SendChatCoroutine(eng, c, clean, replyTo?.mid, rich, linkPreview, this@AppViewModel, replyTo?.serverId).run() }
    }
    /** The card for a link being written, as the server reads the page; null when it has none. */
    suspend fun linkPreview(url: String): String? = runCatching { Rich.cleanPreview(Api.linkPreview(url)) }.getOrNull()
    /** "Message" on a shared contact: our chat when they are a friend, else the friends page finding them. */
    fun messagePerson(username: String) {
        friends.firstOrNull { it.username == username }?.let { startChatWith(it); return }
        closeChat()
        peopleOpen = true
        searchPerson(username)
    }

    /** Texts that never reached this phone's store (the app stopped first), for [convId] or all. */
    private suspend fun restoreTexts(convId: Int?) {
        val eng = engine ?: return
        for (o in Outbox.list(application)) {
            if (o.kind != "text" || (convId != null && o.convId != convId)) continue
            if (eng.store.history(o.convId).any { it.mid == o.key }) { Outbox.delete(application, o.key); continue }
            val text = runCatching { o.data.readText() }.getOrNull() ?: continue
            val meta = o.meta
            val m = ChatMessage(o.key, null, o.convId, profileId, meta.optLong("ts"), "text", text,
                meta.optString("reply").ifEmpty { null }, "failed",
                rich = meta.optString("rich").ifEmpty { null }, linkPreview = meta.optString("lp").ifEmpty { null })
            restoreTextBody(eng, m, this, o)
        }
    }
    suspend fun restoreTextsFor(convId: Int) = restoreTexts(convId)
    fun processOutbox() {
        if (!queueProcessorStarted.compareAndSet(false, true)) return
        viewModelScope.launch { try { restoreTexts(null) } finally { queueProcessorStarted.set(false) } }
    }
    /** Failed photos, videos and files sent again one after another, in the order given. */
    suspend fun retryInOrder(keys: List<String>) {
        val eng = engine ?: return
        for (key in keys) {
            val t = pendingSends.firstOrNull { it.key == key }?.let { targetFor(it.convId) } ?: continue
            unmarkFailed(key)
            when (val f = failedFiles.remove(key) ?: failedSends.remove(key) ?: failedVoices.remove(key) ?: failedParts.remove(key)) {
                is FailedFile -> FileSendTask(true, this, key, t, application, f.uri, f.reply, eng)()
                is FailedSend -> sendDraftWork(f.d, application, t, eng, f.caption, f.viewOnce, f.hd, null, key, f.strokes, f.d.preview)
                is FailedVoice -> resendVoiceBody(t, this, eng, f, key)
                // The parts still to go get bubbles of their own, so this one goes.
                is FailedParts -> { finishSend(key, t.convId, null); sendParts(viewModelScope, f.d, f.n, f.total, t, f.kOff, f.caption, f.hd, f.reply, f.picks, eng).join() }
                else -> markFailed(key)
            }
        }
    }
    fun callBack(conv: Conversation, video: Boolean) { calls?.startCall(conv.otherUserId, conv.displayName, conv.avatarUrl, video) }
    /** A call waiting for the microphone (and, for video, the camera) to be asked for: whether video, and what starts it. */
    var callAsk by mutableStateOf<Pair<Boolean, () -> Unit>?>(null)
    /** A call only starts once the microphone permission is granted: the shell asks, then runs [start]. */
    fun startCallWhenAllowed(video: Boolean, start: () -> Unit) { callAsk = video to start }

    /** The chat list from the server; the newest known message of each stays in [previews]. */
    suspend fun loadPreviews() {
        setConversations(Api.conversations())
        runCatching { chatPrefs = Api.chatPrefs() }
        pendingOpen?.let { id -> conversations.firstOrNull { it.id == id }?.let { pendingOpen = null; openChat(it) } }
    }

    /** Pinned, archived and marked-unread chats, keyed "c<id>" or "g<id>". */
    @set:JvmName("putChatPrefs") var chatPrefs by mutableStateOf<Map<String, Api.ChatPref>>(emptyMap())
    fun setChatPrefs(prefs: Map<String, Api.ChatPref>) { chatPrefs = prefs }
    fun setNotice(msg: String?) { notice = msg }
    /** The chat list as the server has it; the open chat follows it (its timer, who is online). */
    fun setConversations(list: List<Conversation>) {
        conversations = list
        openConversation?.let { open -> list.firstOrNull { it.id == open.id }?.let { openConversation = it } }
    }
    fun setPreviews(map: Map<Int, ChatMessage>) { previews = map }

    /** Pin, archive or mark unread at once here, then on the server (undone if it refuses). */
    fun changeChatPref(group: Boolean, id: Int, pinned: Boolean? = null, archived: Boolean? = null, markedUnread: Boolean? = null) {
        val before = chatPrefs
        val key = (if (group) "g" else "c") + id
        val cur = before[key] ?: Api.ChatPref(0L, 0L, false)
        val now = System.currentTimeMillis()
        chatPrefs = before + (key to Api.ChatPref(
            pinned?.let { if (it) now else 0L } ?: cur.pinnedAt, archived?.let { if (it) now else 0L } ?: cur.archivedAt,
            markedUnread ?: cur.markedUnread))
        viewModelScope.launch { setChatPref(group, id, pinned, archived, markedUnread, before) }
    }

    /** Messages of the open chat with [query] in them, newest first; a blank query clears them. */
    var searchResults by mutableStateOf<List<ChatMessage>>(emptyList())
    @set:JvmName("putSearchRequest") var searchRequest by mutableStateOf(false)
    fun setSearchRequest(on: Boolean) { searchRequest = on }
    fun searchChat(query: String) {
        val eng = engine ?: return
        val c = chatOpen ?: return
        if (query.isBlank()) { searchResults = emptyList(); return }
        viewModelScope.launch { searchResults = runCatching { eng.search(c, query.trim()) }.getOrDefault(emptyList()) }
    }
    /** One more page of the open chat's history from this phone's store, when it has more. */
    @set:JvmName("putLoadingOlder") var loadingOlder by mutableStateOf(false)
    @set:JvmName("putLoadingOlderUi") var loadingOlderUi by mutableStateOf(false)
    fun loadOlderMessages() {
        val eng = engine ?: return
        val cid = chatOpen ?: groupOpen?.let { GroupEngine.convOf(it) } ?: return
        if (loadingOlder) return
        loadingOlder = true; loadingOlderUi = true
        val spin = viewModelScope.launch { delay(10_000); loadingOlderUi = false }
        viewModelScope.launch { loadOlder(eng, cid, this@AppViewModel, spin) }
    }

    /** Scrolls the open chat to [m] (the chat screen watches [jumpTo]). */
    var jumpTo by mutableStateOf<ChatMessage?>(null)
    fun jumpToMessage(m: ChatMessage) { jumpTo = m }

    // ── voice & small media ───────────────────────────────────────────
    /** A voice note that did not go out, kept to be sent again. */
    class FailedVoice(val rec: Recorded, val reply: ChatMessage?, val once: Boolean)
    val voice = VoicePlayer()
    fun setPlayingMid(mid: String?) { playingMid = mid }
    /** Users recording a voice note to me right now. */
    @set:JvmName("putRecordingUsers") var recordingUsers by mutableStateOf<Set<Int>>(emptySet())

    /** A recorded voice note to the open chat. */
    fun sendVoice(rec: Recorded, reply: ChatMessage?, once: Boolean = false) {
        val t = openTarget() ?: return
        val eng = engine ?: return
        val key = UUID.randomUUID().toString()
        // A bubble until it is sent; one that fails stays with Retry.
        addPending(PendingSend(key, t.convId, "voice", "Voice message", null, "", 0f))
        viewModelScope.launch { sendVoiceBlock(t, eng, rec, reply, key, once && t.groupId == null) }
    }
    /** After a send of mine: the open chat shows what the store has now. */
    fun afterOwnSend(convId: Int) {
        val eng = engine ?: return
        if (chatOpen == convId) viewModelScope.launch { if (chatOpen == convId) chatMessages = eng.store.history(convId) }
    }
    /** Plays a voice note; a second tap on the playing one stops it. A view-once note from the other person burns once heard. */
    fun playVoice(m: ChatMessage) {
        if (playingMid == m.mid) { voice.stop(); playingMid = null; return }
        val media = m.media ?: return
        viewModelScope.launch { playVoiceBody(media, this@AppViewModel, m) {
            playingMid = null
            if (m.viewOnce && m.from != profileId) viewModelScope.launch { HeardVoiceAction(this@AppViewModel, m).run() }
        } }
    }
    /** Tells the other person whether I am recording a voice note to them. */
    fun setRecording(conv: Conversation, on: Boolean) {
        socket?.send("recording", JSONObject().put("conversationId", conv.id).put("recording", on))
    }
    /** The GIF sheet is open; a GIF picked there goes to the open chat as a file. */
    var gifPicker by mutableStateOf(false)
    fun sendGif(gif: GifItem) {
        gifPicker = false
        val c = openConversation ?: return
        val eng = engine ?: return
        viewModelScope.launch {
            try {
                val bytes = gifBytes(gif.id)
                showLocal(eng.sendFile(c.id, c.otherUserId, bytes.inputStream(), bytes.size.toLong(), gif.id + ".gif", "image/gif", w = gif.w, h = gif.h))
            } catch (e: Exception) { chatError = "Could not send the GIF. Check your connection." }
        }
    }
    /** A sticker to the open chat. */
    fun sendSticker(packId: String, stickerId: String, reply: ChatMessage?) {
        groupOpen?.let { gid -> sendStickerToGroup(gid, packId, stickerId, reply); return }
        val c = openConversation ?: return
        val eng = engine ?: return
        viewModelScope.launch { sendSticker(eng, c, packId, stickerId, reply?.mid, reply?.serverId) }
    }

    /** A sticker into group [gid]; it shows at once, and a refusal is the group's error line. */
    fun sendStickerToGroup(gid: Int, packId: String, stickerId: String, reply: ChatMessage?) {
        val ge = groupEngine ?: return
        viewModelScope.launch {
            try { sendGroupSticker(ge, gid, packId, stickerId, reply?.mid); groupError = null }
            catch (e: ApiException) { groupError = e.message }
            catch (e: Exception) { groupError = "Could not send the sticker. Check your connection." }
            afterGroupSend(gid)
        }
    }

    /** The open chat's disappearing timer (null is off), for both people. */
    fun setTimer(c: Conversation, seconds: Int?) = viewModelScope.launch { setDisappearing(c, seconds) }

    /** The whole chat, here and in my list on the server. */
    fun deleteChat(convId: Int) { val eng = engine ?: return; viewModelScope.launch { deleteChat(eng, convId) } }

    // ── contact info ──────────────────────────────────────────────────
    @set:JvmName("putContactInfo") var contactInfo by mutableStateOf(false)
    fun setContactInfo(open: Boolean) { contactInfo = open }
    fun callPeer(video: Boolean) { openConversation?.let { callBack(it, video) } }
    fun setDisappearing(seconds: Int?) { openConversation?.let { setTimer(it, seconds) } }
    var photoShow by mutableStateOf<PhotoTarget?>(null)
    var photoMenu by mutableStateOf<PhotoTarget?>(null)
    @JvmName("showPhoto") fun setPhotoShow(t: PhotoTarget?) { photoShow = t }
    @JvmName("showPhotoMenu") fun setPhotoMenu(t: PhotoTarget?) { photoMenu = t }
    /** The chat whose media, links and docs are open. */
    // ── media ─────────────────────────────────────────────────────────
    /** Where a photo, video or file goes: a friend's chat (or a group, [groupId]). */
    class Target(val convId: Int, val otherUserId: Int, val name: String, val groupId: Int? = null)
    class FailedSend(val d: MediaDraft, val caption: String, val hd: Boolean, val viewOnce: Boolean, val strokes: List<DrawStroke>)
    class FailedFile(val uri: Uri, val reply: ChatMessage?)
    /** The parts of a split video still to go ([picks] by part number), numbered on from [kOff] of [total]. */
    class FailedParts(val d: MediaDraft, val caption: String, val hd: Boolean, val reply: ChatMessage?, val picks: List<Boolean>, val n: Int, val kOff: Int, val total: Int)
    val failedParts = HashMap<String, FailedParts>()
    val retryable = HashMap<String, Target>()
    val sendJobs = HashMap<String, Job>()
    val cancelledSends = HashSet<String>()
    /** The photo or video picked and shown in the composer before it is sent. */
    var mediaDraft by mutableStateOf<MediaDraft?>(null)

    fun targetFor(convId: Int): Target? = if (convId < 0) groupTarget(GroupEngine.groupOf(convId))
        else conversations.firstOrNull { it.id == convId }?.let { Target(it.id, it.otherUserId, it.displayName) }
    /** A group as the place media goes. */
    fun groupTarget(gid: Int): Target =
        Target(GroupEngine.convOf(gid), 0, groups.firstOrNull { it.id == gid }?.name ?: groupEngine?.state(gid)?.name ?: "Group", gid)
    /** Where the open screen's photos, files, voice notes and stickers go: the open group, else the open chat. */
    fun openTarget(): Target? = groupOpen?.let { groupTarget(it) }
        ?: openConversation?.let { c -> targetFor(c.id) ?: Target(c.id, c.otherUserId, c.displayName) }
    /** After a send into a group: the open group shows what the store has now. */
    fun afterGroupSend(gid: Int) {
        val eng = engine ?: return
        viewModelScope.launch { if (groupOpen == gid) groupMessages = eng.store.history(GroupEngine.convOf(gid)); runCatching { refreshGroups() } }
    }
    fun addPending(p: PendingSend) { pendingSends = pendingSends.filter { it.key != p.key } + p }
    fun setProgress(key: String, f: Float, size: String? = null) {
        pendingSends = pendingSends.map { if (it.key == key) PendingSend(it.key, it.convId, it.kind, it.label, it.thumb, it.caption, f, size ?: it.size) else it }
    }
    fun markFailed(key: String) {
        pendingSends = pendingSends.map { if (it.key == key) PendingSend(it.key, it.convId, it.kind, it.label, it.thumb, it.caption, it.progress, it.size, true) else it }
    }
    private fun unmarkFailed(key: String) {
        pendingSends = pendingSends.map { if (it.key == key) PendingSend(it.key, it.convId, it.kind, it.label, it.thumb, it.caption, 0f, it.size) else it }
    }
    /** The send is over: its bubble and outbox copy go, and the delivered message (if any) shows. */
    fun finishSend(key: String, convId: Int, sent: ChatMessage?, localThumb: Bitmap? = null) {
        pendingSends = pendingSends.filter { it.key != key }
        sendJobs.remove(key); failedFiles.remove(key); failedSends.remove(key)
        Outbox.delete(application, key)
        sent?.let { showLocal(it) } ?: chatOpen?.takeIf { it == convId }?.let { c -> engine?.let { e -> viewModelScope.launch { chatMessages = e.store.history(c) } } }
        if (convId < 0) afterGroupSend(GroupEngine.groupOf(convId))
    }
    suspend fun onSendFailed(t: Target) {
        val eng = engine ?: return
        if (chatOpen == t.convId) runCatching { chatMessages = eng.store.history(t.convId) }
        t.groupId?.let { gid -> if (groupOpen == gid) runCatching { groupMessages = eng.store.history(t.convId) } }
    }
    /** Kept in the outbox before a long upload, so the send survives the app stopping. */
    fun reserveDraftSpace(app: Application, key: String, t: Target, d: MediaDraft, caption: String, hd: Boolean, viewOnce: Boolean) {
        Outbox.save(app, key, t.convId, t.groupId ?: 0, "media", d.name, sizeText(d.size),
            JSONObject().put("uid", me?.id.toString()).put("caption", caption).put("hd", hd).put("once", viewOnce), null, d.uri, d.name)
    }
    /** The photo decoded, drawn on and encoded; HD keeps more pixels and quality. */
    fun prepareJpeg(raw: ByteArray, hd: Boolean, strokes: List<DrawStroke>): PreparedImage {
        val bmp = ImageTools.decodeFit(raw, if (hd) 2560 else 1600) ?: throw IllegalStateException("This picture cannot be read")
        return ImageTools.prepareBitmap(if (strokes.isEmpty()) bmp else Drawing.apply(bmp, strokes), if (hd) 90 else 80)
    }
    /** Uploads and delivers one file to [t]; the message as sent. */
    suspend fun deliverFile(
        t: Target, eng: MessagingEngine, input: InputStream, size: Long, name: String, mime: String, caption: String,
        thumb: ByteArray?, w: Int, h: Int, onProgress: (Float) -> Unit, viewOnce: Boolean, hd: Boolean, reply: ChatMessage?,
        album: String? = null, key: String? = null,
    ): ChatMessage? {
        key?.let { retryable[it] = t }
        // Into a group the file goes up once, in the layout every member (website too) reads,
        // and its reference travels sealed in the group's message.
        t.groupId?.let { gid ->
            val ge = groupEngine ?: throw IllegalStateException("Groups are not ready yet")
            val ref = eng.uploadMedia(input, size, name, mime, thumb, w, h, true, onProgress).copy(hd = hd)
            return ge.sendMedia(gid, ref, "file", caption, reply?.mid, album, key = key)
        }
        return eng.sendFile(t.convId, t.otherUserId, input, size, name, mime, caption, thumb, w, h, onProgress, viewOnce, hd, album, reply?.mid, reply?.serverId)
    }

    /** A picked photo or video opens the composer. */
    fun pickMedia(uri: Uri) {
        val app = application
        viewModelScope.launch {
            try {
                val i = withContext(Dispatchers.IO) { info(app, uri) }
                val video = i.mime.startsWith("video/")
                val bmp = withContext(Dispatchers.IO) { runCatching { preview(this@AppViewModel, !video, app, uri) }.getOrNull() }
                val ms = if (video) withContext(Dispatchers.IO) { (dur(this@AppViewModel, app, uri) * 1000).toLong() } else 0L
                mediaDraft = MediaDraft(uri, i.name, i.mime, i.size, bmp, video, ms, bmp?.let { minOf(it.width, it.height) } ?: 0)
            } catch (e: Exception) { setChatError(e.message ?: "This cannot be opened") }
        }
    }
    /** The composer's Send: a bubble at once, then the upload. */
    fun sendDraft(caption: String, hd: Boolean, viewOnce: Boolean, strokes: List<DrawStroke>) {
        val d = mediaDraft ?: return
        mediaDraft = null
        val t = openTarget() ?: return
        val eng = engine ?: return
        val key = java.util.UUID.randomUUID().toString()
        // A video too big for the website in one piece goes in the parts the composer kept.
        if (d.isVideo && d.pick.size > 1) {
            Transfers.launch(application) { sendParts(this, d, d.pick.size, 0, t, 0, caption, hd, null, d.pick, eng).join(); afterOwnSend(t.convId) }
            return
        }
        addPending(PendingSend(key, t.convId, "media", if (d.isVideo) "Video" else "Photo", d.preview, caption, 0f, sizeText(d.size)))
        sendJobs[key] = Transfers.launch(application) { sendDraftWork(d, application, t, eng, caption, viewOnce, hd, null, key, strokes, d.preview) }
    }
    /** [sendDraftParts] over the stretch of [d] kept in the composer (the whole video when it was not trimmed). */
    private fun sendParts(scope: CoroutineScope, d: MediaDraft, n: Int, total: Int, t: Target, kOff: Int, caption: String, hd: Boolean,
                          reply: ChatMessage?, picks: List<Boolean>, eng: MessagingEngine): Job {
        val lo = if (d.trimmed()) d.trimStart else 0L
        return sendDraftParts(scope, d, n, total, t, kOff, caption, lo, (if (d.trimmed()) d.trimEnd else d.durationMs) - lo, application, hd, reply, picks, eng)
    }
    /** Several photos and videos picked at once, shown together before they go. */
    var albumDraft by mutableStateOf<List<MediaDraft>?>(null)
    fun pickMany(uris: List<Uri>) { viewModelScope.launch { pickMany(uris, application) } }
    fun sendAlbum(caption: String, hd: Boolean) {
        val list = albumDraft ?: return
        albumDraft = null
        val t = openTarget() ?: return
        val eng = engine ?: return
        val tag = java.util.UUID.randomUUID().toString()
        Transfers.launch(application) { sendAlbum(list, caption, t, eng, hd, null, tag, application) }
    }
    /** Picked items are copied here first, so they stay readable for the whole send. */
    fun outboxDir(): File = File(File(application.noBackupFilesDir, "normal-mode"), "picked").apply { mkdirs() }
    fun outboxDelete(uri: Uri) { uri.path?.let { File(it) }?.takeIf { uri.scheme == "file" && it.parentFile == outboxDir() }?.delete() }
    /** The shorter picture side of a video on the phone (0 when unknown). */
    fun videoShortSide(app: Application, uri: Uri): Int {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(app, uri)
            minOf(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0)
        } catch (e: RuntimeException) { 0 } finally { r.release() }
    }
    /** A picked document goes out as a file. */
    fun sendFile(uri: Uri, reply: ChatMessage? = null) {
        val t = openTarget() ?: return
        val eng = engine ?: return
        val key = java.util.UUID.randomUUID().toString()
        sendJobs[key] = Transfers.launch(application) { FileSendTask(false, this@AppViewModel, key, t, application, uri, reply, eng)() }
    }
    /** Cancel on a sending bubble: the upload stops and the bubble goes. */
    fun cancelSend(key: String) {
        cancelledSends += key
        val job = sendJobs.remove(key)
        viewModelScope.launch {
            job?.cancel(); job?.join()
            pendingSends = pendingSends.filter { it.key != key }
            failedFiles.remove(key); failedSends.remove(key); failedVoices.remove(key); failedParts.remove(key); Outbox.delete(application, key)
        }
    }
    fun retrySend(key: String) {
        viewModelScope.launch { failedForwards.remove(key)?.let { unmarkFailed(key); retryForwardBody(it, key, this@AppViewModel) } ?: retryInOrder(listOf(key)) }
    }

    /** The message(s) being forwarded with the picker open. */
    var forwarding by mutableStateOf<List<ChatMessage>?>(null)
    /** A photo or video opens in the viewer; any other file opens in an app that reads it. */
    fun openMedia(m: ChatMessage) {
        val media = m.media ?: return
        if (media.isImage() || media.isVideo()) viewing = m else openNoteFile(m.mid, openFile = true)
    }
    fun openImageViewer(m: ChatMessage) { viewing = m }
    /** Closing a view-once photo burns it on this phone and tells the sender. */
    fun closeViewer() {
        val m = viewing ?: return
        viewing = null
        val eng = engine ?: return
        if (m.viewOnce && m.from != profileId) viewModelScope.launch {
            runCatching { eng.openedViewOnce(m) }
            if (chatOpen == m.convId) chatMessages = eng.store.history(m.convId)
        }
    }
    /** The open photo or video saved to the phone. */
    fun saveViewing() {
        val media = viewing?.media ?: return
        viewModelScope.launch {
            val ok = runCatching { saveMediaBytes(application, media, MediaTransfer.download(media.url, media.key, legacyIv = media.iv)) }.getOrDefault(false)
            setNotice(if (ok) "Saved to this phone" else "Could not save")
        }
    }
    /** A sent file, decrypted into the cache and handed to an app that opens it. */
    fun openNoteFile(mid: String, openFile: Boolean) {
        val m = chatMessages.firstOrNull { it.mid == mid } ?: groupMessages.firstOrNull { it.mid == mid } ?: return
        val media = m.media ?: return
        val app = application
        viewModelScope.launch {
            try {
                val bytes = MediaTransfer.download(media.url, media.key, legacyIv = media.iv)
                val f = withContext(Dispatchers.IO) {
                    File(File(app.cacheDir, "exports"), media.name.replace('/', '_')).apply { parentFile?.mkdirs(); writeBytes(bytes) }
                }
                if (!openFile) return@launch
                val uri = androidx.core.content.FileProvider.getUriForFile(app, "com.obrafen.app.files", f)
                val view = android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, media.mime)
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                app.startActivity(android.content.Intent.createChooser(view, media.name).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) { setChatError("Could not open ${media.name}") }
        }
    }
    fun closeShared() { sharedConv = null }
    /** [m] forwarded to the friends and groups ticked in the picker. */
    fun forwardMany(m: ChatMessage, people: List<Friend>, groupIds: List<Int>) {
        val eng = engine ?: return
        val tagOf = m.album?.let { mapOf(it to java.util.UUID.randomUUID().toString()) } ?: emptyMap()
        viewModelScope.launch { forwardMany(people, eng, people.size + groupIds.size == 1, listOf(m), tagOf, groupIds) }
    }
    class FailedForward(val redo: suspend (String) -> Unit)
    val failedForwards = HashMap<String, FailedForward>()
    /** A forwarded photo or file shows as "sending…" in [convId] until it is through; texts need none. */
    fun fwdPending(m: ChatMessage, convId: Int): String? {
        val media = m.media ?: return null
        val key = java.util.UUID.randomUUID().toString()
        addPending(PendingSend(key, convId, "media", media.name, null, m.text, 0f))
        return key
    }
    fun fwdDrop(key: String?) { pendingSends = pendingSends.filter { it.key != key }; failedForwards.remove(key) }

    var sharedConv by mutableStateOf<Int?>(null)
    fun openShared(convId: Int) { sharedConv = convId }

    fun exportChat() {
        val c = openConversation ?: return
        val eng = engine ?: return
        viewModelScope.launch { runCatching { exportChat(c.displayName, application, eng, c.id, mapOf(c.otherUserId to c.displayName)) }.onFailure { chatError = "Could not export the chat." } }
    }
    fun clearChat(convId: Int) { val eng = engine ?: return; viewModelScope.launch { clearChat(eng, convId) } }
    fun blockThisPerson() {
        val c = openConversation ?: return
        people { BlockThisPersonAction(c, this)() }
    }

    /** The safety number of the open chat, shown until closed; a changed key can be accepted there. */
    var safetyNumber by mutableStateOf<String?>(null)
    fun showSafetyNumber() {
        val c = openConversation ?: return
        val eng = engine ?: return
        viewModelScope.launch { safetyNumber = runCatching { eng.safetyNumber(c.otherUserId) }.getOrElse { e -> chatError = e.message; null } }
    }
    fun closeSafety() { safetyNumber = null }
    fun acceptNewKey() {
        val c = openConversation ?: return
        val eng = engine ?: return
        val key = changedKey ?: return
        safetyNumber = null
        viewModelScope.launch { AcceptNewKeyAction(eng, key, this@AppViewModel, c)() }
    }

    /** Chats moved into the locked folder, which opens only after the device's own lock. */
    var lockedChats by mutableStateOf(LockedChats.load(application))
    fun isChatLocked(group: Boolean, id: Int): Boolean = (if (group) "g$id" else "c$id") in lockedChats
    fun setChatLocked(group: Boolean, id: Int, locked: Boolean) {
        val key = if (group) "g$id" else "c$id"
        lockedChats = if (locked) lockedChats + key else lockedChats - key
        LockedChats.save(application, lockedChats)
    }
    fun openLockedFolder() {
        val auth = deviceAuth ?: return
        auth(I18n.tr("Open locked chats")) { ok -> lockedFolderOpen = ok }
    }

    /** The report form, for one person. */
    var reportFor by mutableStateOf<Pair<String, String>?>(null)
    var reportBusy by mutableStateOf(false)
    var reportDone by mutableStateOf(false)
    var reportError by mutableStateOf<String?>(null)
    val reportContext: String get() = openConversation?.let { "chat ${it.id}" } ?: ""
    fun openReport(username: String, displayName: String) {
        reportFor = username to displayName; reportDone = false; reportError = null
    }
    fun closeReport() { reportFor = null }
    fun submitReport(reason: String, details: String, shots: List<Uri>) {
        val user = reportFor?.first ?: return
        reportBusy = true; reportError = null
        viewModelScope.launch { sendReport(user, reason, details, shots, application) }
    }

    /** Tells the other person whether I am typing to them (only when that changes). */
    fun setTyping(conv: Conversation, on: Boolean) {
        if ((typingTo == conv.id) == on) return
        typingTo = if (on) conv.id else null
        socket?.send("typing", JSONObject().put("conversationId", conv.id).put("typing", on))
    }
    private var typingTo: Int? = null

    /** Reads a picked file whole; more than [max] bytes is refused. */
    fun readLimited(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (out.size() + n > max) throw IllegalStateException("This file is too big (${max / (1024 * 1024)} MB at most).")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** The length of a video on the phone, in seconds (0 when unknown). */
    fun videoSeconds(app: Application, uri: Uri): Double {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(app, uri)
            (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull() ?: 0.0) / 1000.0
        } catch (e: RuntimeException) { 0.0 } finally { r.release() }
    }

    // ── people ────────────────────────────────────────────────────────
    var incoming by mutableStateOf<List<FriendRequest>>(emptyList())
    var outgoing by mutableStateOf<List<FriendRequest>>(emptyList())
    var found by mutableStateOf<UserRef?>(null)
    @set:JvmName("putPeopleMessage") var peopleMessage by mutableStateOf<String?>(null)
    var peopleOpen by mutableStateOf(false)

    /** The settings sub-page open over the settings ("invite", "blocked", …), or none. */
    var settingsPage by mutableStateOf<String?>(null)
    fun openSettings(page: String) { settingsPage = page }

    fun setPeopleMessage(msg: String?) { peopleMessage = msg }
    fun clearPeopleMessage() { peopleMessage = null }

    suspend fun refreshPeople() {
        friends = Api.friends()
        incoming = Api.incomingRequests()
        outgoing = Api.outgoingRequests()
    }

    private fun people(block: suspend () -> Unit) { viewModelScope.launch { runPeopleAction(block, this@AppViewModel) } }

    /** The exact username, or a line saying no one has it. */
    fun searchPerson(query: String) {
        val q = query.trim().removePrefix("@")
        found = null; peopleMessage = null
        if (q.isEmpty()) return
        people { found = Api.findUser(q) ?: run { peopleMessage = I18n.t("No one is called @{name}.", mapOf("name" to q)); null } }
    }
    fun addFriend(user: UserRef) = people { AddFriendAction(user, this)() }
    fun answerRequest(r: FriendRequest, action: String) = people { AnswerRequestAction(r, action, this)() }
    fun removeFriend(f: Friend) = people { removeFriendAndRefresh(f) }
    fun blockFriend(f: Friend) = people { BlockFriendAction(f, this)() }

    /** The one conversation with [f], made on the server when it is new, then opened. */
    fun startChatWith(f: Friend) = people {
        val id = Api.createConversation(f.username)
        loadPreviews()
        peopleOpen = false
        openChat(id)
    }

    // ── statuses ──────────────────────────────────────────────────────
    var stories by mutableStateOf<List<Story>>(emptyList())
    @set:JvmName("putStoryBusy") var storyBusy by mutableStateOf<String?>(null)
    /** Whose statuses are open in the viewer, and which one. */
    var storyAuthor by mutableStateOf<Int?>(null)
        private set
    var storyIndex by mutableStateOf(0)
        private set
    var storyViewers by mutableStateOf<List<UserRef>>(emptyList())
    /** Everyone else who has statuses up, newest first. */
    val myStoryAuthors: List<Int>
        get() = stories.filter { it.userId != profileId }.sortedByDescending { it.createdAt }.map { it.userId }.distinct()

    fun storiesOf(userId: Int): List<Story> = stories.filter { it.userId == userId }.sortedBy { it.createdAt }
    fun setStoryBusy(msg: String?) { storyBusy = msg }
    suspend fun refreshStories() { engine?.let { stories = it.stories() } }

    fun openStories(userId: Int) {
        val list = storiesOf(userId)
        if (list.isEmpty()) return
        storyIndex = list.indexOfFirst { !it.viewed }.coerceAtLeast(0)
        storyAuthor = userId
        storyShown()
    }
    fun closeStories() { storyAuthor = null; storyIndex = 0; storyViewers = emptyList() }
    /** The next status of this author, else the next author's, else the viewer closes. */
    fun nextStory() {
        val author = storyAuthor ?: return
        if (storyIndex + 1 < storiesOf(author).size) { storyIndex++; storyShown(); return }
        val authors = myStoryAuthors
        val next = authors.getOrNull(authors.indexOf(author) + 1)
        if (author != profileId && next != null) openStories(next) else closeStories()
    }
    fun previousStory() { if (storyIndex > 0) { storyIndex--; storyShown() } }

    /** The status now in the viewer: a friend's is marked seen on the server, and for mine, who saw it is loaded. */
    private fun storyShown() {
        val eng = engine ?: return
        val s = storyAuthor?.let { storiesOf(it).getOrNull(storyIndex) } ?: return
        storyViewers = emptyList()
        viewModelScope.launch {
            if (s.userId == profileId) {
                val seen = runCatching { Api.statusViews(s.id) }.getOrNull() ?: return@launch
                if (storyAuthor == s.userId && storiesOf(s.userId).getOrNull(storyIndex)?.id == s.id) storyViewers = seen
                stories = stories.map { if (it.id == s.id) it.copy(views = seen.size) else it }
            } else if (!s.viewed) {
                eng.markStoryViewed(s.id)
                stories = stories.map { if (it.id == s.id) it.copy(viewed = true) else it }
            }
        }
    }

    fun postTextStory(text: String, color: Int) = storyJob("Posting…") { postTextStory(it, text, color) }
    fun postMediaStory(uri: Uri) = storyJob("Preparing…") { PostMediaStoryAction(application, uri, this).run(it) }
    fun deleteStory(s: Story) = storyJob(null) { deleteStoryFor(s, it) }

    private fun storyJob(busy: String?, block: suspend (MessagingEngine) -> Unit) {
        val eng = engine ?: return
        storyBusy = busy
        viewModelScope.launch { storyAction(eng, block) }
    }

    // ── calls ─────────────────────────────────────────────────────────
    private val callAudio by lazy { CallAudio(application) }
    private var callJob: Job? = null

    /** This session's 1:1 calls, signed with this device's identity key and signalled over the live socket. */
    private fun startCalls(eng: MessagingEngine, profile: Profile) {
        val m = CallManager(
            profile.id,
            identity = { eng.identity },
            deviceId = { eng.deviceId },
            identityOf = { peer, device -> eng.identityOf(peer, device) },
            send = { type, to, payload -> socket?.send(type, payload.put("toUserId", to)) ?: false },
            rtc = { video, turn, events -> WebRtcSession(application, video, turn, events) },
            turn = { TurnConfig.fetch() },
            scope = viewModelScope,
        )
        // A call coming in while the app is out of sight rings as a full-screen notification.
        m.onRingingIn = { info ->
            Notifier.show(application, mapOf("kind" to "call", "title" to info.peerName,
                "isVideo" to info.video.toString(), "callId" to (info.callId ?: "")))
        }
        m.onAudioRoute = { speaker -> callAudio.route(speaker, m.info?.video == true) }
        // The outcome shows for a moment and stays in the chat.
        m.onEnded = { info, reason, answered, ms ->
            callAudio.release()
            CallService.stop(application)
            Notifier.cancelCall(application)
            setNotice(reason)
            viewModelScope.launch { showCallNotice(eng, profile, info, reason, answered, ms) }
        }
        calls = m
        callJob = viewModelScope.launch { collectCallState(m, callAudio, application) }
    }

    /** Group calls, a full mesh whose signals are sealed under a key sent to the group as a group message. */
    private fun startGroupCalls(eng: MessagingEngine, profile: Profile, ge: GroupEngine) {
        val gc = GroupCallManager(viewModelScope, profile.id, { eng.deviceId },
            send = { f -> socket?.send(f.getString("type"), f.getJSONObject("payload")) ?: false },
            fetchTurn = { TurnConfig.fetch() },
            newRtc = { video, turn, events -> GroupRtc(application, video, turn, events) },
            announce = { gid, callId, key, video -> announceGroupCall(ge, gid, callId, key, video) },
            fetchKeys = { gid -> receiveGroupCall(ge, gid) })
        ge.onCallKey = { gid, callId, key, video -> deliverGroupKey(gc, gid, callId, key, video) }
        gc.onJoinedChange = { j -> if (j != null) routeGroupCallAudio() else { callAudio.release(); gc.notice?.let(::setNotice) } }
        groupCalls = gc
    }

    /** The loudspeaker or the earpiece for the group call, as its Speaker control says. */
    fun routeGroupCallAudio() { groupCalls?.let { gc -> callAudio.route(gc.speaker, gc.joined?.video == true) } }

    /** Names of a group's members for the call's tiles, me included. */
    fun groupNamesOf(gid: Int): Map<Int, String> = memberNames + (profileId to (me?.displayName ?: ""))

    fun deviceIdOrZero(): Int = engine?.deviceId ?: 0

    private fun stopCalls() {
        groupCalls?.release(); groupCalls = null
        calls?.let { m -> if (m.busy) m.hangup(); m.release() }
        callJob?.cancel()
        calls = null
        callLog = emptyList()
    }

    /** The ringing call's notification was opened; the messenger comes up (as an arriving invite brings it) with the call screen. */
    fun showIncomingCall() { inviteTick++ }

    /** Who is calling: the name and picture of our chat or friendship with [userId]. */
    private fun caller(userId: Int): Pair<String, String> {
        val c = conversations.firstOrNull { it.otherUserId == userId }
        val f = friends.firstOrNull { it.id == userId }
        return (c?.displayName ?: f?.displayName ?: I18n.tr("Someone")) to (c?.avatarUrl ?: f?.avatarUrl ?: "")
    }

    /** A call's outcome as a "call" line in the chat with that person, on this phone only. */
    suspend fun recordCall(engine: MessagingEngine, myId: Int, info: CallInfo, reason: String, answered: Boolean, ms: Long) {
        val conv = conversations.firstOrNull { it.otherUserId == info.peerId }
            ?: run { refreshUnread(); conversations.firstOrNull { it.otherUserId == info.peerId } } ?: return
        val kind = if (info.video) "video call" else "voice call"
        val text = when {
            answered && ms > 0 -> (if (info.video) "🎥 Video call · " else "📞 Voice call · ") + "%d:%02d".format(ms / 60000, ms / 1000 % 60)
            // An incoming call I did not take and did not decline.
            info.incoming && !answered && reason != "Declined" -> (if (info.video) "🎥 Missed " else "📞 Missed ") + kind
            else -> (if (info.video) "🎥 Video call · " else "📞 Voice call · ") + reason
        }
        val m = ChatMessage("call-" + java.util.UUID.randomUUID(), null, conv.id, if (info.incoming) info.peerId else myId,
            System.currentTimeMillis(), "call", text)
        if (!engine.store.append(m)) return
        showLocal(m)
        callLog = listOf(CallLogEntry(conv, m)) + callLog.filter { it.m.mid != m.mid }
    }

    /** Every call line in this phone's chats. */
    suspend fun loadCallLog() {
        val eng = engine ?: return
        callLog = conversations.flatMap { c -> eng.store.all(c.id).filter { it.type == "call" }.map { CallLogEntry(c, it) } }
    }

    // ── settings ──────────────────────────────────────────────────────
    @set:JvmName("putProfileBusy") var profileBusy by mutableStateOf(false)
    @set:JvmName("putProfileError") var profileError by mutableStateOf<String?>(null)
    fun setProfileBusy(busy: Boolean) { profileBusy = busy }
    fun setProfileError(msg: String?) { profileError = msg }
    fun clearProfileError() { profileError = null }
    /** A profile change that failed: the server's reason, or the connection. */
    fun profileFailure(e: Exception) {
        profileError = if (e is ApiException) e.message ?: "That did not work." else "Could not reach Obrafen. Check your connection."
    }

    /** The display name; [done] closes the dialog. */
    fun saveName(name: String, done: () -> Unit) {
        if (name.isBlank()) return
        profileBusy = true; profileError = null
        viewModelScope.launch {
            try { changeName(name); done() } catch (e: CancellationException) { throw e } catch (e: Exception) { profileFailure(e) }
            profileBusy = false
        }
    }

    /** A new username; the vault moves to the keys of the new name, then the session ends. */
    fun saveUsername(name: String, password: String, done: () -> Unit) {
        val my = me ?: return
        val n = name.trim().removePrefix("@")
        if (n.isEmpty() || password.isEmpty() || n == my.username) return
        profileBusy = true; profileError = null
        viewModelScope.launch { changeUsernameBody(n, password, my, done) }
    }

    /** A new password, typed twice; the vault moves to the new password's keys. */
    fun savePassword(current: String, new: String, again: String, done: () -> Unit) {
        val my = me ?: return
        profileError = when {
            new.length < 8 -> "Password must be at least 8 characters"
            new != again -> "The two passwords are not the same"
            else -> null
        }
        if (profileError != null || current.isEmpty()) return
        profileBusy = true
        viewModelScope.launch { changePassword(current, new, my, done) }
    }

    /** The pictures offered instead of a photo. */
    var avatarPresets by mutableStateOf<List<AvatarPreset>>(emptyList())
    fun chooseAvatar(p: AvatarPreset) = avatarJob { chooseAvatarJob(p) }
    fun uploadAvatar(uri: Uri) = avatarJob {
        val bytes = withContext(Dispatchers.IO) { readAvatarBytes(application, uri) }
        val jpeg = withContext(Dispatchers.Default) { preparePhoto(bytes) }.jpeg
        Api.uploadAvatar(jpeg)
        me = Api.me(); Session.me = me
        MemoryImages.clear()
    }
    fun removeAvatar() = avatarJob { Api.removeAvatar(); me = Api.me(); Session.me = me }
    private fun avatarJob(block: suspend () -> Unit) {
        viewModelScope.launch {
            try { block() } catch (e: CancellationException) { throw e }
            catch (e: ApiException) { peopleMessage = e.message ?: "Could not change the picture." }
            catch (e: Exception) { peopleMessage = e.message ?: "Could not change the picture. Check your connection." }
        }
    }

    /** Private or Normal, on the server first (SetMode.kt), then here. */
    fun setMode(mode: String) { viewModelScope.launch { setModeJob(mode) } }
    /** Normal keeps the sign-in on this phone, so the app opens signed in; Private keeps nothing, nor does the sealed area. */
    suspend fun applyMode(mode: String) {
        me?.takeIf { it.notificationMode != mode }?.let { me = it.copy(notificationMode = mode); Session.me = me }
        staysSignedIn = mode == "normal" && !privateArea
        if (staysSignedIn) rememberSignIn() else withContext(Dispatchers.IO) { forgetSavedSignIn() }
    }
    /** Keeps this session (token, vault id and key) on the phone while in Normal mode; the sealed area keeps nothing. */
    suspend fun rememberSignIn() {
        if (!staysSignedIn || privateArea) return
        val my = me ?: return
        val token = Session.token ?: return
        val keys = Session.vault?.keys ?: return
        withContext(Dispatchers.IO) {
            SavedSignIn.save(application, SavedSignIn.Saved(my.id, my.username, token, keys.id, keys.rootKey.copyOf()))
        }
    }
    /** At start: a sign-in kept in Normal mode opens the session again without the password. */
    private suspend fun resumeSavedSignIn() {
        if (signedIn) return
        val saved = withContext(Dispatchers.IO) { SavedSignIn.load(application) } ?: return
        try {
            val token = Api.refreshToken(saved.token) ?: run { withContext(Dispatchers.IO) { forgetSavedSignIn() }; return }
            Session.token = token
            val (rootBlob, rootVersion) = Api.vaultOpen(saved.vaultId) ?: error("The vault is gone")
            val root = VaultRootV2.from(VaultCrypto.open(saved.rootKey, VaultCrypto.ROOT_AAD_V2, rootBlob))
            Session.vault = VaultClient(VaultKeys(saved.vaultId, saved.rootKey, root.recordKey, root.nameKey))
            Session.rootVersion = rootVersion
            staysSignedIn = true
            finishSignIn(Api.me())
            account = Account.SignedIn
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Not now (no connection, or the session was ended): the sign-in form, as in Private mode.
            if (e is ApiException && e.sessionKilled) withContext(Dispatchers.IO) { forgetSavedSignIn() }
            Session.wipe()
            staysSignedIn = false
        }
    }

    /** Settings read after signing in: the profile and its mode, privacy, the lock delay, the pictures. */
    suspend fun loadSettings() {
        val vault = Session.vault
        // A profile of another session (this one ended meanwhile) is not taken.
        runCatching { Api.me() }.getOrNull()?.takeIf { it.id == profileId }?.let { p ->
            if (p != me) { me = p; Session.me = p }
            applyMode(p.notificationMode ?: "private")
        }
        runCatching { Api.privacy() }.getOrNull()?.let { (lastSeen, photo) -> privacyLastSeen = lastSeen; privacyPhoto = photo }
        runCatching { vault?.get('k', "settings")?.let { lockGraceMs = JSONObject(String(it.data)).optLong("lockMs", lockGraceMs) } }
        runCatching { avatarPresets = Api.avatarPresets() }
    }

    /** How long the app may stay away before it locks (negative: never); kept in the vault. */
    fun setLockGrace(ms: Long) {
        val old = lockGraceMs
        lockGraceMs = ms
        val vault = Session.vault ?: return
        // Not saved: the delay shown goes back to the one kept.
        viewModelScope.launch { if (!setLockTimeout(vault, ms)) lockGraceMs = old }
    }

    /** Push on this phone. */
    fun setPush(on: Boolean) { viewModelScope.launch { setPushJob(on) } }
    fun setPushOn(on: Boolean) { pushOn = on }

    /** Who sees my last seen and my photo ("everyone", "friends", "nobody"). */
    @set:JvmName("putPrivacyLastSeen") var privacyLastSeen by mutableStateOf("friends")
    @set:JvmName("putPrivacyPhoto") var privacyPhoto by mutableStateOf("everyone")
    fun setPrivacyLastSeen(v: String) { privacyLastSeen = v }
    fun setPrivacyPhoto(v: String) { privacyPhoto = v }
    fun changePrivacy(lastSeen: String = privacyLastSeen, photo: String = privacyPhoto) {
        val oldLastSeen = privacyLastSeen
        val oldPhoto = privacyPhoto
        privacyLastSeen = lastSeen; privacyPhoto = photo
        viewModelScope.launch { setPrivacy(lastSeen, photo, oldLastSeen, oldPhoto) }
    }

    /** The devices signed in to this account. */
    var devicesOpen by mutableStateOf(false)
    var linkedDevices by mutableStateOf<List<MyDevice>?>(null)
    fun openDevices() { devicesOpen = true; linkedDevices = null; viewModelScope.launch { loadDevices() } }
    fun closeDevices() { devicesOpen = false }
    fun removeDevice(d: MyDevice) {
        viewModelScope.launch {
            try { Api.e2eRevokeDevice(d.deviceId) } catch (e: CancellationException) { throw e }
            catch (e: Exception) { peopleMessage = e.message ?: "Could not remove the device." }
            loadDevices()
        }
    }
    private suspend fun loadDevices() {
        linkedDevices = try { Api.e2eMyDevices().also { ownDevices = it } } catch (e: CancellationException) { throw e }
        catch (e: Exception) { peopleMessage = "Could not load. Check your connection."; emptyList() }
    }

    /** The account goes for good (the server checks the password); null, or why not. */
    suspend fun deleteAccount(password: String): String? {
        try {
            Api.deleteAccount(password)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            return e.message ?: "Could not delete the account."
        } catch (e: Exception) {
            return "Could not reach Obrafen. Check your connection."
        }
        settingsPage = null
        withContext(Dispatchers.IO) { forgetSavedSignIn() }
        lock()
        return null
    }

    // ── app updates ───────────────────────────────────────────────────
    var updateStatus by mutableStateOf<String?>(null)
    var updateProgress by mutableStateOf<Float?>(null)
    private var updateJob: Job? = null

    /** Asks for a newer build than this one (the launch check's number); none found clears leftover downloads. */
    fun checkForUpdate() {
        if (updateJob?.isActive == true) return
        updateJob = viewModelScope.launch {
            val found = runCatching { UpdateInfo.check(149) }
            update = found.getOrNull()
            updateStatus = when {
                found.isFailure -> "Could not check for updates. Check your connection."
                update == null -> { withContext(Dispatchers.IO) { cleanupDownloads() }; "This is the newest version." }
                else -> null
            }
        }
    }

    /** Downloads this phone's build of the update (resuming a cut download), then Android's installer. */
    fun downloadUpdate() = startUpdate { app, file -> runInstall(app, file) }

    /** Streams the update straight into Android's installer. */
    fun installUpdate() = startUpdate { app, file -> installUpdate(app, file) }

    /** Android asks the user once to let this app install apps; until then the Update button opens that screen. */
    private fun startUpdate(work: suspend (Application, ReleaseFile) -> Unit) {
        if (updateJob?.isActive == true) return
        val file = update?.fileFor(android.os.Build.SUPPORTED_ABIS) ?: run { updateStatus = "There is no build of this update for this phone."; return }
        if (!Updater.canInstall(application)) {
            updateStatus = "Allow Obrafen to install apps, then press Update again."
            Updater.askPermission(application)
            return
        }
        updateStatus = null
        InstallResultReceiver.lastFailure = null   // an earlier attempt's failure is not this one's
        updateProgress = 0f
        updateJob = viewModelScope.launch { work(application, file) }
    }

    // A push in Private mode ends the session here while the app is off screen (AppViewModelCollector).
    init { viewModelScope.launch { SessionEvents.kills.collect(AppViewModelCollector(this@AppViewModel)) } }

    // Last, so every property above is set before the boot reads it.
    init { start() }
}

/** 單趟 walk 走過各資料目錄的檔案。avatar 預設圖與主題/語言偏好不算入；推送件、存著的登入態各自計數；
 * 其餘算作痕跡，wipe 為真時直接刪除。 */
fun storageReport(app: Application, wipe: Boolean = false): StorageReport {
    val dataDir = File(app.applicationInfo.dataDir)
    var s = 0; var p = 0; var k = 0
    /**
     * listOfNotNull drops the external dirs, which can be null when external storage is
     * unavailable, and walking each root visits files only.
     */
    listOfNotNull(
        app.filesDir, app.cacheDir, app.codeCacheDir, app.noBackupFilesDir,
        app.externalCacheDir, app.getExternalFilesDir(null),
        File(dataDir, "databases"), File(dataDir, "shared_prefs"),
    ).forEach { root -> root.walkBottomUp().filter { it.isFile }.forEach { f ->
        val rel = runCatching { f.relativeTo(dataDir).path }.getOrElse { f.path }
        when {
            // Order matters: preset avatars and theme/language prefs are excluded before the push
            // and saved-sign-in checks, so they are never counted or wiped.
            rel.startsWith("no_backup/avatarpresets/") ||
                rel == "shared_prefs/lc_theme.xml" ||
                rel == "shared_prefs/lc_lang.xml" -> {} // 預設圖/用戶偏好，非痕跡
            PushFiles.isPushFile(rel) -> p++
            SavedSignIn.isSavedFile(rel) -> k++
            else -> { s++; if (wipe) f.delete() }
        }
    } }
    return StorageReport(s, p, k)
}

/** 樣本盤點，只算痕跡（單一真相：`storageReport`）。 */
fun countStoredFiles(app: Application, wipe: Boolean = false): Int = storageReport(app, wipe).stored

/** 待送匣件的時戳：取檔案 mtime(毫秒)，0/負值時改用 `System.currentTimeMillis`。 */
fun outboxTs(f: File): Long = f.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
