/*
 * Wraps an AppViewModel as a zero-argument function reference whose invoke calls checkForUpdate on
 * that receiver.
 */
package com.obrafen.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class MeTabCheckUpdateRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "checkForUpdate", "checkForUpdate()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AppViewModel).checkForUpdate()
    }
}
