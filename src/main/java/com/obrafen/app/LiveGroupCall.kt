package com.obrafen.app

/** a live call in a group, with its participants */
class LiveGroupCall(val groupId: Int, val callId: String, val video: Boolean, val startedBy: Int, val participants: List<Pair<Int, Int>>)

/** the group call this phone is in; [startedAt] is when this phone entered it */
class JoinedCall(val groupId: Int, val callId: String, val video: Boolean, val startedAt: Long)
