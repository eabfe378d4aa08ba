/*
 * Delegates the post-sign-in step to loadPreviews, suspending until it returns.
 */
package com.obrafen.app

suspend fun AppViewModel.loadPreviewsAfterSignIn() { loadPreviews() }
