/*
 * Records the result of countStoredFiles for the application in wipedAtStart.
 */
package com.obrafen.app

internal class BootWipeAction(
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        model.wipedAtStart = countStoredFiles(model.application, true)
    }
}
