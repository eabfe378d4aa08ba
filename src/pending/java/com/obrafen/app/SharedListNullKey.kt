package com.obrafen.app

// Default for items without a content type: always null.
class SharedListNullKey() : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null

    /**
     * The class holds no state, so this one instance can be shared.
     */
    companion object {
        @JvmField
        val INSTANCE = SharedListNullKey()
    }
}
