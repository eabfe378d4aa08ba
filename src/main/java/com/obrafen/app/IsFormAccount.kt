package com.obrafen.app

/** True when [account] is the form account. */
fun isFormAccount(account: Account): Boolean = account == Account.Form
