package com.obrafen.app

class TsDescendingComparator : Comparator<com.obrafen.app.ChatMessage> {
    override fun compare(left: com.obrafen.app.ChatMessage, right: com.obrafen.app.ChatMessage): Int {
        // Arguments are swapped for newest-first order; Long.compare avoids subtraction overflow.
        return java.lang.Long.compare(right.ts, left.ts)
    }
}
