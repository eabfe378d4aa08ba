/*
 * Lists the four account states, from signed out to signed in.
 */
package com.obrafen.app

enum class Account { SignedOut, Form, Working, SignedIn }
