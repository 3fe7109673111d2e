/*
 * Stores the PIN hash computed with the given salt, plus that salt as hex text.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPinHashEdit(pin: String, salt: ByteArray) {
    this[UserPreferences.KEY_PIN_HASH] = UserPreferences.hashPin(pin, salt)
    this[UserPreferences.KEY_PIN_SALT] = UserPreferences.toHex(salt)
}
