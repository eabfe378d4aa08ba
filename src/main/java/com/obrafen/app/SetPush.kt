/*
 * Enabling stores whatever registration returns; disabling unregisters, then marks push off.
 */
package com.obrafen.app

suspend fun AppViewModel.setPush(on: Boolean) {
    if (on) { setPushOn(Push.register(getApplication())) } else { Push.unregister(getApplication()); setPushOn(false) }
}
