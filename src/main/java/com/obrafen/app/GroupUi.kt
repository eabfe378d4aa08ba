package com.obrafen.app

// Per-group view data: `members` is the roster as {userId, name} pairs, `typingText` the typing line,
// `call` the in-group call banner state and `onCall` the handler that opens a call.
class GroupUi(
    val names: Map<Int, String>, val picture: MediaRef?, val subtitle: String,
    val canPost: Boolean, val onInfo: () -> Unit,
    val members: List<Pair<Int, String>> = emptyList(),
    val typingText: String? = null,
    val call: GroupCallBanner? = null,
    val onCall: (Boolean) -> Unit = {}
)
