/*
 * Shows a group's cached history, then fetches its details and new messages, writing to the model
 * only while that group stays open.
 */
package com.obrafen.app

/** Open a group: load cached history, then fetch its details and new messages. */
internal suspend fun openGroupWork(
  engine: MessagingEngine,
  id: Int,
  model: AppViewModel,
  groupEngine: GroupEngine,
) {
  try {
    val history = engine.store.history(GroupEngine.convOf(id))
    // The user may have switched groups while the store call suspended.
    if (model.groupOpen == id) {
      model.groupMessages = history
      model.markGroupRead(id)
    }
    val info = groupEngine.group(id)
    model.rememberNames(info)
    if (model.groupOpen == id) model.groupInfo = info
    // A failed receive is ignored, so the stored history still reloads below.
    runCatching { groupEngine.receive(id) }
    if (model.groupOpen == id) {
      model.groupMessages =
        engine.store.history(GroupEngine.convOf(id))
      model.markGroupRead(id)
    }
  } catch (ex: Exception) {
    model.groupError = "Could not open this group: ${ex.message}"
  }
}
