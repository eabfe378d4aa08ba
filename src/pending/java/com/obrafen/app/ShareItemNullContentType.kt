package com.obrafen.app

import kotlin.jvm.functions.Function1

// Default content type: every item gets none.
object ShareItemNullContentType : Function1<Any?, Nothing?> {
    /**
     * Null gives every item the same content type for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
