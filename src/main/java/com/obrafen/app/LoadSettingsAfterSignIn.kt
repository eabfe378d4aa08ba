package com.obrafen.app

/** After login: load settings, then refresh people and stories. */
suspend fun AppViewModel.loadSettingsAfterSignIn() { loadSettings(); refreshPeople(); refreshStories() }
