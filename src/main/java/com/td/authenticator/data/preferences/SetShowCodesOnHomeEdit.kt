/*
 * Writes the show-codes-on-home flag into a preferences edit, overwriting any prior value.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setShowCodesOnHomeEdit(enabled: Boolean) {
    this[UserPreferences.KEY_SHOW_CODES_ON_HOME] = enabled
}
