/*
 * Calls Api.block for one person, then reloads the blocked page and the view model's people. Any
 * failure sets failed, and busy is reset to null either way.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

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
  } catch (e: CancellationException) {
    // Rethrown so that cancelling the coroutine is not reported as a failure.
    throw e
  } catch (_: Exception) {
    failed.value = true
  } finally {
    busy.value = null
  }
}
