/*
 * Wraps an AppViewModel as a zero-argument function reference whose invoke calls installUpdate on
 * that receiver.
 */
package com.obrafen.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class MeTabInstallUpdateRef(
    receiver: AppViewModel,
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "installUpdate", "installUpdate()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AppViewModel).installUpdate()
    }
}
