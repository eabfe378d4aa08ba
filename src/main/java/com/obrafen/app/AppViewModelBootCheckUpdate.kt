package com.obrafen.app

/** Boot update-check step; a failed check leaves no update. */
internal suspend fun AppViewModel.bootCheckUpdate() {
    // runCatching catches every Throwable, so cancellation also yields null here.
    update = runCatching { UpdateInfo.check(101) }.getOrNull()
}
