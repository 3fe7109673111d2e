/*
 * Stores the theme mode string as given, without checking its value.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setThemeModeEdit(mode: String) {
    this[UserPreferences.KEY_THEME_MODE] = mode
}
