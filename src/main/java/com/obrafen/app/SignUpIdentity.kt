package com.obrafen.app

/** Who the sign-up has verified (by Google or by an e-mailed code), carried into registration. */
class SignUpIdentity(val ticket: String?, val email: String?, val name: String?, val viaEmail: Boolean)
