/*
 * Runs the model's crypto self-test as a suspendable action.
 */
package com.obrafen.app

internal class BootSelfTestAction(
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        model.cryptoSelfTest()
    }
}
