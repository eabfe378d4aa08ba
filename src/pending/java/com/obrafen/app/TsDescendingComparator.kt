/*
 * Orders chat messages newest first by comparing ts in reverse, so a message with ts 5 sorts
 * before one with ts 3.
 */
package com.obrafen.app

class TsDescendingComparator : Comparator<ChatMessage> {
    override fun compare(left: ChatMessage, right: ChatMessage): Int {
        return java.lang.Long.compare(right.ts, left.ts)
    }
}
