/*
 * Locks the model on each emitted signal, but only when signed in, not set to stay signed in, and
 * not on screen.
 */
package com.obrafen.app

import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelCollector(
    private val model: AppViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (model.account == Account.SignedIn &&
            !model.staysSignedIn &&
            !Notifier.appIsOnScreen()
        ) {
            model.lock()
        }
    }
}
