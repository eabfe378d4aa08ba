package com.obrafen.app

/**
 * Klientens bild av en grupp och användarens roll i den.
 */
class GroupInfo(
    val id: Int,
    val epoch: Int,
    val onlyAdminsPost: Boolean,
    val role: String,
    val members: List<GroupMember>,
    val mutedUntil: Long = 0L,
    val autoApprove: Boolean = false,
    val membersCanAdd: Boolean = false,
    val membersCanEditInfo: Boolean = false,
    val historyCount: Int = 0,
)
