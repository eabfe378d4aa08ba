package com.obrafen.app

/** The group client. Groups keep their messages in the chat store under a conversation id of their own. */
class GroupEngine {
    companion object {
        /** A group's id as a conversation id in the store: negative, so it never meets a 1:1 chat's. */
        fun convOf(gid: Int): Int = -gid
        fun groupOf(convId: Int): Int = -convId
    }
}
