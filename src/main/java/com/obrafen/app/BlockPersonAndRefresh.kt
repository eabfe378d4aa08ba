package com.obrafen.app

import androidx.compose.runtime.MutableState

suspend fun blockPersonAndRefresh(
  person: BlockedPerson,
  vm: AppViewModel,
  people: MutableState<List<BlockedPerson>>,
  failed: MutableState<Boolean>,
  busy: MutableState<Int?>
) {
  try {
    Api.block(person.id, false)
    blockedPageLoad(people, failed)
    vm.refreshPeople()
  } catch (_: Exception) {
  } finally {
    // Runs even when a call throws, so the busy marker always clears.
    busy.value = null
  }
}
