/*
 * Suspends three seconds, then sets notice to null, hiding the message.
 */
package com.obrafen.app

import kotlinx.coroutines.delay

suspend fun AppViewModel.clearNoticeLater() {
    delay(3000); notice = null
}
