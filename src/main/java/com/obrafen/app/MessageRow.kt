package com.obrafen.app

/** One row in the message list: a date divider, a bubble, or an album block. */
sealed interface MessageRow { class Day(val label: String, val key: String) : MessageRow; class Msg(val m: ChatMessage) : MessageRow; class Album(val ms: List<ChatMessage>) : MessageRow; class Pend(val p: PendingSend) : MessageRow }
