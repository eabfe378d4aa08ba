/*
 * Turns a per-group key function into an index-based one via items[index].
 */
package com.obrafen.app

import kotlin.jvm.functions.Function1

class ShareItemKey(val key: Function1<GroupRow, Any?>, val items: List<GroupRow>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return key.invoke(items[index]) }
}
