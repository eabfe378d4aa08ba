package com.obrafen.app

/** What the app keeps on the phone between runs for a signed-in user. */
object MessageStore {
    class BootData(
        val rows: List<Conversation>,
        val rejected: Set<Int>,
        val devices: List<MyDevice>,
        val pinned: Set<String>,
    )

    /** The data the boot shows before the server answers; nobody signed in has none. */
    fun loadBootData(userId: Int): BootData =
        BootData(emptyList(), emptySet(), emptyList(), emptySet())
}
