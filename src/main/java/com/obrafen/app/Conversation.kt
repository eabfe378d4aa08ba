/*
 * Immutable row for one conversation: the other user's identity and presence, details of the
 * latest message, and an unread count.
 */
package com.obrafen.app

data class Conversation(val id: Int, val otherUserId: Int, val username: String, val displayName: String, val avatarUrl: String?, val lastType: String?, val lastCallOutcome: String?, val lastDeleted: Boolean, val lastCreatedAt: String?, val lastSenderId: Int?, val unread: Int, val online: Boolean, val disappearAfter: Int? = null, val lastSeen: String? = null)
