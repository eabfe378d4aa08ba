package com.obrafen.app

/** One member of a group as the server lists them, with their role ("admin" or "member"). */
class GroupMember(val id: Int, val username: String, val displayName: String, val avatarUrl: String?, val role: String)
