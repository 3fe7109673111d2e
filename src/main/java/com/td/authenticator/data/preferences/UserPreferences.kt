/*
 * Keeps the app's settings and the PIN check in one preferences DataStore file. Every exposed flow
 * is built on the same dataStore.data stream, so one edit makes all of them emit again. Each
 * setter runs a single dataStore.edit, which applies its change atomically and suspends until it
 * is written. For the PIN, setPinHash passes the PIN and a new salt to its edit. isPinValid later
 * reads the hash and salt from one snapshot and rehashes the candidate.
 */
package com.td.authenticator.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.td.authenticator.util.Constants
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * User settings kept in a preferences DataStore. The PIN is stored only as a salted SHA-256 hash.
 */
class UserPreferences(private val context: Context) {

    // Built here rather than with the `preferencesDataStore` delegate, so the store belongs to
    // this instance; one instance per file is kept by AppModule's @Singleton.
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        context.preferencesDataStoreFile(Constants.PREFS_NAME)
    }

    /**
     * These key names are what is stored on disk. Renaming one leaves earlier values under the old
     * name, so reads fall back to the default.
     */
    companion object {
        val KEY_BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
        val KEY_APP_LOCK_ENABLED = booleanPreferencesKey("app_lock_enabled")
        val KEY_PIN_HASH = stringPreferencesKey("pin_hash")
        val KEY_PIN_SALT = stringPreferencesKey("pin_salt")
        val KEY_COPY_NOTIFICATION = booleanPreferencesKey("copy_notification")
        val KEY_MINIMIZE_AFTER_COPY = booleanPreferencesKey("minimize_after_copy")
        val KEY_SHOW_CODES_ON_HOME = booleanPreferencesKey("show_codes_on_home")
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")

        /**
         * 16 random bytes. isPinValid reads the stored salt back with fromHex, so it is kept as 32
         * hex characters.
         */
        private const val PIN_SALT_BYTES = 16

        /**
         * SHA-256 over the salt followed by the PIN's UTF-8 bytes, as lower-case hex.
         */
        fun hashPin(pin: String, salt: ByteArray): String {
            // Each call gets a new MessageDigest, because one instance keeps state between update
            // and digest and must not be shared by concurrent callers.
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(salt)
            return toHex(digest.digest(pin.toByteArray(Charsets.UTF_8)))
        }

        /**
         * Each byte becomes exactly two characters, because Formatter treats a Byte as unsigned
         * for %x: -1 gives "ff" and 10 gives "0a". A 32-byte SHA-256 result therefore becomes 64
         * characters.
         */
        fun toHex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it) }

        /**
         * Reverses toHex by turning each pair of characters into one byte, e.g. "0aff" becomes 10
         * and -1.
         */
        private fun fromHex(hex: String): ByteArray =
            ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    val biometricEnabled: Flow<Boolean> = dataStore.data.biometricEnabledFlow()

    val appLockEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_APP_LOCK_ENABLED] ?: false }

    val pinHash: Flow<String?> = PinHashFlow(dataStore.data)

    // "system" | "light" | "dark"
    val themeMode: Flow<String> = dataStore.data.map { it[KEY_THEME_MODE] ?: "system" }

    /**
     * Unlike appLockEnabled, minimizeAfterCopy and showCodesOnHome, an absent key reads as true
     * here.
     */
    val copyNotificationEnabled: Flow<Boolean> =
        dataStore.data.map { it[KEY_COPY_NOTIFICATION] ?: true }

    val minimizeAfterCopy: Flow<Boolean> = MinimizeAfterCopyFlow(dataStore.data)

    val showCodesOnHome: Flow<Boolean> = ShowCodesOnHomeFlow(dataStore.data)

    suspend fun setBiometricEnabled(enabled: Boolean) {
        dataStore.edit { it.setBiometricEnabledEdit(enabled) }
    }

    suspend fun setAppLockEnabled(enabled: Boolean) {
        dataStore.edit { it.setAppLockEnabledEdit(enabled) }
    }

    /**
     * Stores the PIN's hash with a fresh random salt.
     */
    suspend fun setPinHash(pin: String) {
        // A new salt is drawn on every call, so setting the same PIN twice stores two different
        // hashes. Checking a PIN therefore needs the stored salt, not the PIN alone.
        val salt = ByteArray(PIN_SALT_BYTES).also { SecureRandom().nextBytes(it) }
        dataStore.edit { it.setPinHashEdit(pin, salt) }
    }

    suspend fun clearPinHash() {
        dataStore.edit { it.clearPinHashEdit() }
    }

    suspend fun setCopyNotificationEnabled(enabled: Boolean) {
        dataStore.edit { it.setCopyNotificationEnabledEdit(enabled) }
    }

    suspend fun setMinimizeAfterCopy(enabled: Boolean) {
        dataStore.edit { it.setMinimizeAfterCopyEdit(enabled) }
    }

    suspend fun setShowCodesOnHome(enabled: Boolean) {
        dataStore.edit { it.setShowCodesOnHomeEdit(enabled) }
    }

    suspend fun setThemeMode(mode: String) {
        dataStore.edit { it.setThemeModeEdit(mode) }
    }

    /**
     * True only when a PIN is set and [pin] hashes, with the stored salt, to the stored hash.
     */
    suspend fun isPinValid(pin: String): Boolean {
        // first() takes a single snapshot, so the hash and the salt are read from the same state
        // of the store.
        val preferences = dataStore.data.first()
        val storedHash = preferences[KEY_PIN_HASH] ?: return false
        val salt = preferences[KEY_PIN_SALT] ?: return false
        // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
        // difference, so the time taken does not show how much of the hash matched.
        return MessageDigest.isEqual(
            hashPin(pin, fromHex(salt)).toByteArray(Charsets.UTF_8),
            storedHash.toByteArray(Charsets.UTF_8)
        )
    }
}
