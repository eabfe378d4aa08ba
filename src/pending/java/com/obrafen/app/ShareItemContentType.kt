/*
 * Turns a per-group content type function into the index-based form by reading items[index] first.
 */
package com.obrafen.app

import kotlin.jvm.functions.Function1

class ShareItemContentType(val contentType: Function1<GroupRow, Any?>, val items: List<GroupRow>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return contentType.invoke(items[index]) }
}
