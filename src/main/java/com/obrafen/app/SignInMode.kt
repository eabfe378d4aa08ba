/*
 * Declares the two sign-in modes, SignIn and Previous.
 */
package com.obrafen.app

enum class SignInMode { SignIn, Previous }
