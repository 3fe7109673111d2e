/*
 * Writes the app-lock flag into a preferences edit, replacing any earlier value.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLockEnabledEdit(enabled: Boolean) {
    this[UserPreferences.KEY_APP_LOCK_ENABLED] = enabled
}
