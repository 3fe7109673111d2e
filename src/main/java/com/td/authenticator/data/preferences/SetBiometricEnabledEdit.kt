/*
 * Stores the biometric flag that biometricEnabledFlow reads back, overwriting any prior value.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBiometricEnabledEdit(enabled: Boolean) {
    this[UserPreferences.KEY_BIOMETRIC_ENABLED] = enabled
}
