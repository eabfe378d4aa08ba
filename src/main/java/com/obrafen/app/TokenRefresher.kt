package com.obrafen.app

import kotlinx.coroutines.delay

// Roll the login token forward twice a day and keep it stored. A failed renewal is
// tried again on the next round; the loop only ends once there is no token at all.
class TokenRefresher(
  private val model: AppViewModel,
  private val my: Profile,
) {
  suspend operator fun invoke() {
    while (true) {
      // 43,200,000 ms is 12 hours; the first refresh also waits that long.
      delay(43_200_000L)
      val cur = Session.token ?: return
      val fresh = runCatching { Api.refreshToken(cur) }.getOrNull()
      if (fresh != null) {
        Session.token = fresh
        // Save failures are ignored; Session already holds the fresh token.
        runCatching { model.saveRootToken(fresh, my) }
      }
    }
  }
}
