package com.obrafen.app

/**
 * Tag and id together name the posted notification; a later plan with the same pair replaces it.
 */
data class NotificationPlan(
    val channel: String,
    val title: String,
    val body: String,
    val tag: String,
    val id: Int,
    /** Set on a message push so a tap can open the thread it came from. */
    val conversationId: Int?,
    val ringing: Boolean,
    /** Set on a call push; a tap hands it to the activity as the incoming call. */
    val callId: String?,
    /** Whether the call is a video call. */
    val isVideo: Boolean,
    /** How long a ringing call's notification stays; 0 for the rest. */
    val timeoutMs: Long,
)
