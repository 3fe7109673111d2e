/*
 * Copies text to the system clipboard flagged as sensitive, then clears it after a delay only if
 * the clipboard still holds that same text. A SHA-256 hash of the text and the copy time are kept
 * in SharedPreferences, so a clear that could not finish can be completed later by
 * onAppForeground. scheduleClear and scheduleRetry post runnables to a main-thread handler, and
 * pendingTask holds the one task in flight. clearPending reports an unreadable clipboard as false,
 * which starts retries 1.5 s apart; a changed clipboard or a successful clear removes the stored
 * record.
 */
package com.td.authenticator.util

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import com.td.authenticator.BuildConfig
import java.security.MessageDigest

/**
 * Sensitive clipboard handling for one-time passwords.
 *
 * Rules:
 * 1. Always mark copied OTP clips as sensitive.
 * 2. Never clear an unrelated clipboard value.
 * 3. If foreground reads fail, keep a pending record and retry after the user returns.
 */
object ClipboardGuard {

    private const val TAG = "ClipboardGuard"
    private const val PREFS_NAME = Constants.CLIPBOARD_PREFS_NAME
    private const val KEY_PENDING_HASH = "pending_hash"
    private const val KEY_PENDING_COPIED_AT = "pending_copied_at"
    /**
     * Set on every API level, so the flag is also present below API 33, where
     * ClipDescription.EXTRA_IS_SENSITIVE is not used.
     */
    private const val EXTRA_IS_SENSITIVE_COMPAT = "android.content.extra.IS_SENSITIVE"
    private const val RETRY_DELAY_MS = 1_500L
    /**
     * 40 retries at 1,500 ms each keep retrying for about 60 s before waiting for the next
     * foreground return.
     */
    private const val MAX_RETRIES = 40

    private val handler = Handler(Looper.getMainLooper())
    private var pendingTask: Runnable? = null
    /**
     * Shared by all retry chains; reset by a new copy, a finished clear or an exhausted budget.
     */
    private var retryCount = 0

    fun copySensitive(context: Context, text: String, label: String = "OTP Code") {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text).apply {
            description.extras = PersistableBundle().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
                putBoolean(EXTRA_IS_SENSITIVE_COMPAT, true)
            }
        }
        clipboard.setPrimaryClip(clip)

        val appContext = context.applicationContext
        // A fresh copy starts with the full retry budget even if an older chain had used part of
        // it.
        retryCount = 0
        // Must come before scheduleClear, which reads this record and posts nothing if it is
        // missing.
        recordPendingClear(appContext, text)
        scheduleClear(appContext, Constants.CLIPBOARD_CLEAR_DELAY_MS)

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Sensitive content copied, auto-clear in ${Constants.CLIPBOARD_CLEAR_DELAY_MS}ms")
        }
    }

    /**
     * Finish a clear that was interrupted while the app was in the background.
     */
    fun onAppForeground(context: Context) {
        val appContext = context.applicationContext
        val pending = readPendingClear(appContext) ?: return
        val due = pending.copiedAt + Constants.CLIPBOARD_CLEAR_DELAY_MS
        val now = System.currentTimeMillis()
        // Example: copied at t=0 and resumed at t=10,000 gives due=30,000, so the clear is
        // rescheduled 20,000 ms later; a clock that moved back before copiedAt falls through to an
        // immediate clear.
        if (now < due && now >= pending.copiedAt) {
            scheduleClear(appContext, due - now)
        } else if (!clearPending(appContext, pending.hash)) {
            scheduleRetry(appContext, pending.hash)
        } else {
            retryCount = 0
        }
    }

    private data class PendingClear(val hash: String, val copiedAt: Long)

    private fun recordPendingClear(appContext: Context, text: String) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_HASH, sha256Hex(text))
            .putLong(KEY_PENDING_COPIED_AT, System.currentTimeMillis())
            .apply()
    }

    private fun readPendingClear(appContext: Context): PendingClear? {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hash = prefs.getString(KEY_PENDING_HASH, null) ?: return null
        // A missing timestamp reads as 0, so onAppForeground treats the clear as already due.
        return PendingClear(hash, prefs.getLong(KEY_PENDING_COPIED_AT, 0L))
    }

    private fun clearPendingRecord(appContext: Context) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_HASH)
            .remove(KEY_PENDING_COPIED_AT)
            .apply()
    }

    private fun scheduleClear(appContext: Context, delayMillis: Long = Constants.CLIPBOARD_CLEAR_DELAY_MS) {
        // Cancels any earlier clear or retry so only one task is ever posted.
        pendingTask?.let { handler.removeCallbacks(it) }
        // The hash is captured now, and the task compares the clipboard against it when it runs.
        val pending = readPendingClear(appContext) ?: return
        val task = Runnable {
            pendingTask = null
            if (!clearPending(appContext, pending.hash)) {
                scheduleRetry(appContext, pending.hash)
            } else {
                retryCount = 0
            }
        }
        pendingTask = task
        handler.postDelayed(task, delayMillis)
    }

    private fun scheduleRetry(appContext: Context, expectedHash: String) {
        // Leaves the stored record in place, so onAppForeground can try again later.
        if (retryCount >= MAX_RETRIES) {
            retryCount = 0
            if (BuildConfig.DEBUG) Log.d(TAG, "Clipboard retry budget exhausted; will retry on next foreground return")
            return
        }
        retryCount += 1
        pendingTask?.let { handler.removeCallbacks(it) }
        val task = Runnable {
            pendingTask = null
            if (!clearPending(appContext, expectedHash)) {
                scheduleRetry(appContext, expectedHash)
            } else {
                retryCount = 0
            }
        }
        pendingTask = task
        handler.postDelayed(task, RETRY_DELAY_MS)
    }

    /**
     * Returns false only when the clipboard could not be read; true means the pending record was
     * resolved, either by clearing or by skipping.
     */
    private fun clearPending(appContext: Context, expectedHash: String): Boolean {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Any exception or empty clip becomes null and is handled as unreadable, not as changed
        // content.
        val current = try {
            clipboard.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(appContext)
                ?.toString()
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Cannot read clipboard: ${e.message}")
            null
        }

        if (current == null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Clipboard unreadable (app backgrounded or window not focused); keeping pending record for retry")
            return false
        }

        // Different content means the user copied something else, so the record is dropped and
        // true stops further retries.
        if (sha256Hex(current) != expectedHash) {
            clearPendingRecord(appContext)
            if (BuildConfig.DEBUG) Log.d(TAG, "Clipboard content changed by user, skip auto-clear")
            return true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            // Before API 28 there is no clearPrimaryClip, so the clip is overwritten with an empty
            // one.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
        clearPendingRecord(appContext)
        Log.i(TAG, "Clipboard auto-cleared after ${Constants.CLIPBOARD_CLEAR_DELAY_MS}ms")
        return true
    }

    /**
     * Lowercase hex, two characters per byte, 64 in total; for example byte 0xA3 gives (0xA3 shr
     * 4) and 0xF = 10 -> "a" and 0xA3 and 0xF = 3 -> "3".
     */
    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return buildString(bytes.size * 2) {
            bytes.forEach { byte ->
                append(((byte.toInt() shr 4) and 0xF).toString(16))
                append((byte.toInt() and 0xF).toString(16))
            }
        }
    }
}
