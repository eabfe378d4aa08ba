package com.obrafen.app

/** The account's chats are in use on another device. */
class StateConflictException : Exception("This account's chats are open on another phone")
