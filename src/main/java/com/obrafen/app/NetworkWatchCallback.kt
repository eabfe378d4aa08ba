package com.obrafen.app

import android.net.ConnectivityManager
import android.net.Network
import kotlin.jvm.internal.Ref

/**
 * 網路可用時的自癒分支。第一次回呼只重試鎖上的訊息；之後的回呼（恢復 / 換網）先強制重連 socket 再重試。
 */
internal class NetworkWatchCallback(
    private val first: Ref.BooleanRef,
    private val m: AppViewModel,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // The shared flag means only the first callback skips the forced reconnect, and it is
        // cleared before retrying.
        if (first.element) { first.element = false; m.autoRetry(); return }
        // 網路「恢復 / 換網」≠ WS 就活著：舊 interface 上的連線可能已經死掉。換網後強制重連一次，
        // 之後 autoRetry 重試鎖上的訊息
        m.socket?.kick(true)
        m.autoRetry()
    }
}
