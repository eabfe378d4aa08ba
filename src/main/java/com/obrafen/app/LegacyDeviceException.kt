package com.obrafen.app

/** Thrown when the recipient [userId] uses an app version that cannot receive a message. */
class LegacyDeviceException(val userId: Int) : Exception("This person uses a version of the app that cannot receive this")
