/*
 * An exception whose message is always "Already processed".
 */
package com.obrafen.app

class AlreadyProcessedException : Exception("Already processed")
