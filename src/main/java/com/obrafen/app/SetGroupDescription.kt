package com.obrafen.app

/** Set the group's description (About), keeping the current name. */
suspend fun setGroupDescription(engine: GroupEngine, groupId: Int, description: String) {
    // With no known group state, the name sent is empty.
    val name = engine.state(groupId)?.name.orEmpty()
    engine.setInfo(groupId, name, description.trim().take(300))
}
