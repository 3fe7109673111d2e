/*
 * Writes the copy-notification flag into a preferences edit, overwriting any prior value.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCopyNotificationEnabledEdit(enabled: Boolean) {
    this[UserPreferences.KEY_COPY_NOTIFICATION] = enabled
}
