/*
 * Removes both the stored PIN hash and its salt in one edit.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPinHashEdit() {
    remove(UserPreferences.KEY_PIN_HASH)
    remove(UserPreferences.KEY_PIN_SALT)
}
