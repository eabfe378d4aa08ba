package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import org.whispersystems.libsignal.IdentityKeyPair

/**
 * End-to-end оболочка мессенджера поверх Signal Protocol (org.whispersystems
 * libsignal): состояние, локи и примитивы шифрования сообщений.
 */
class MessagingEngine(
    private val myUserId: Int,
    private val vault: VaultClient,
    val store: ChatStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Shares the injected clock with the engine, so replacing now also drives SignalStore timing.
    val signal = SignalStore(vault, now)
    // A getter, not a stored field: every read goes through signal.own, so changes there show up
    // here.
    val identity: IdentityKeyPair get() = signal.own.identity
    val deviceId: Int get() = signal.own.deviceId

    /** Сериализует операции с libsignal. */
    private val cryptoLock = Mutex()

    private val directory = HashMap<Int, List<DirDevice>>()
    private val appDevices = HashSet<Pair<Int, Int>>()
    private var storiesVersion = 0

    /** ID своих сообщений. */
    private val mineIds = HashSet<Int>()
    /** Диалоги, которые уже встречались. */
    private val knownConversations = LinkedHashSet<Int>()
    // Exposes signal.accepted rather than holding its own set.
    val accepted: HashSet<String> get() = signal.accepted
}
