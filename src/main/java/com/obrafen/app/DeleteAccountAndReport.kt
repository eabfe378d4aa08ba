/*
 * Runs account deletion with the entered password and clears busy. A non-null result is copied
 * into error, and null leaves error unchanged.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

suspend fun deleteAccountAndReport(vm: AppViewModel, password: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String>) {
  val result = vm.deleteAccount(password.value)
  busy.value = false
  result?.let {
    error.value = it
  }
}
