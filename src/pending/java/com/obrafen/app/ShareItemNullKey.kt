package com.obrafen.app

import kotlin.jvm.functions.Function1

// Default content type: every item gets none.
object ShareItemNullKey : Function1<Any?, Nothing?> {
    /**
     * A null key leaves each lazy item keyed by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
