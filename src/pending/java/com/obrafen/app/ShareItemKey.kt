package com.obrafen.app

import kotlin.jvm.functions.Function1

/**
 * Adapts a per-row key function to the index the list passes.
 */
class ShareItemKey(key: Function1<GroupRow, Any?>, items: List<GroupRow>) : Function1<Int, Any?> { val key = key
    val items = items
    override fun invoke(index: Int): Any? { return key.invoke(items[index]) }
}
