/*
 * Context and String helpers: copying through ClipboardGuard with an optional toast, a Base32
 * format check, and fallbacks for displaying blank strings.
 */
package com.td.authenticator.util

import android.content.Context
import android.widget.Toast

/**
 * Copies text through ClipboardGuard and optionally shows a toast.
 */
fun Context.copyToClipboard(text: String, label: String = "OTP Code", showNotification: Boolean = true) {
    ClipboardGuard.copySensitive(this, text, label)
    if (showNotification) {
        // The toast shows the clear delay in whole seconds, 30,000 / 1000 = 30.
        Toast.makeText(this, "已复制，剪贴板将在 ${Constants.CLIPBOARD_CLEAR_DELAY_MS / 1000} 秒后自动清除", Toast.LENGTH_SHORT).show()
    }
}

fun String.isValidBase32(): Boolean {
    // Accepts only uppercase A-Z and 2-7 followed by optional '=' padding, so lowercase, an empty
    // string or padding alone fails.
    return this.matches(Regex("^[A-Z2-7]+=*$"))
}

fun String.toDisplayIssuer(): String {
    return if (this.isBlank()) "未知" else this
}

fun String.getFirstLetter(): String {
    return if (this.isNotBlank()) this[0].uppercaseChar().toString() else "?"
}
