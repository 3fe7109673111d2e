/*
 * Shared names for the database and preference files, OTP defaults, and two 30-second security
 * timings.
 */
package com.td.authenticator.util

object Constants {
    const val DATABASE_NAME = "td_authenticator.db"
    const val PREFS_NAME = "settings"
    const val CLIPBOARD_PREFS_NAME = "clipboard_guard_state"

    // OTP defaults
    const val DEFAULT_DIGITS = 6
    const val DEFAULT_PERIOD = 30
    const val DEFAULT_ALGORITHM = "SHA1"

    // Security
    const val CLIPBOARD_CLEAR_DELAY_MS = 30_000L
    const val AUTO_LOCK_GRACE_MS = 30_000L
}
