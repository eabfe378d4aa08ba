package com.obrafen.app

/** Run one people-tab action: surface the server's message on an API
 *  failure, or a generic hint on any other failure. */
internal suspend fun runPeopleAction(
  block: suspend () -> Unit,
  model: AppViewModel,
) {
  try {
    block()
  } catch (err: ApiException) {
    model.peopleMessage = err.message
  } catch (err: Exception) {
    model.peopleMessage =
      "That did not work. Check your connection."
  }
}
