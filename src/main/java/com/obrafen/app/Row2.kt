package com.obrafen.app

/** One row in the message list: a date divider, a bubble, or an album block. */
sealed interface Row2 { class Day(val label: String, val key: String) : Row2; class Msg(val m: ChatMessage) : Row2; class Album(val ms: List<ChatMessage>) : Row2; class Pend(val p: PendingSend) : Row2 }
