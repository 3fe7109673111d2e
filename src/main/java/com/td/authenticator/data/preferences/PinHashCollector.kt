/*
 * Turns each preferences snapshot into its stored PIN hash for the wrapped collector.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PinHashCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Emits null when no hash is stored.
    collector.emit(value[UserPreferences.KEY_PIN_HASH])
  }
}
