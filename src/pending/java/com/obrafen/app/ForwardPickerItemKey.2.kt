package com.obrafen.app

/**
 * Maps a lazy-list index to the caller's key for that friend.
 */
private class ForwardPickerItemKey(
    private val key: (Friend) -> Any,
    private val items: List<Friend>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
