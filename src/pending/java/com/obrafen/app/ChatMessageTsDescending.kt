/*
 * Orders chat messages by ts descending, since compareValues receives b before a.
 */
package com.obrafen.app

private class ChatMessageTsDescending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(b.ts, a.ts)
}
