/*
 * Waits three seconds, then clears both the invalid-QR reason and value states, which hides the
 * hint.
 */
package com.td.authenticator.ui.screens.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the invalid-QR hint after three seconds. */
suspend fun clearInvalidQrAfterDelay(
    invalidQrReasonDelegate: MutableState<String?>,
    invalidQrValueDelegate: MutableState<String?>,
) {
    // If the calling coroutine is cancelled during this wait, the clearing below is skipped.
    delay(3000)
    invalidQrReasonDelegate.value = null
    invalidQrValueDelegate.value = null
}
