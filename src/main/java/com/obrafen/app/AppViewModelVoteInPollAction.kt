package com.obrafen.app

/** Sends the vote for the poll message [m] with the given [choices] through the group engine. */
internal suspend fun AppViewModel.voteInPollAction(engine: GroupEngine, i: Int, m: ChatMessage, choices: List<Int>) {
    // Uses only m.mid; m.convId is never checked against i.
    engine.vote(i, m.mid, choices)
}
