/*
 * Writes the minimize-after-copy flag into a preferences edit, overwriting any prior value.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setMinimizeAfterCopyEdit(enabled: Boolean) {
    this[UserPreferences.KEY_MINIMIZE_AFTER_COPY] = enabled
}
