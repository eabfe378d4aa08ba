package com.obrafen.app

/**
 * Global, in-memory holder for the chat messages picked for forwarding.
 */
object ForwardBasket {
    /** Replaced as a whole; volatile so every thread sees the latest list. */
    @Volatile var items: List<ChatMessage> = emptyList()
}
