/*
 * Turns each preferences snapshot into the show-codes-on-home flag for the wrapped collector.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCodesOnHomeCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An unset key emits false, never null.
    collector.emit(value[UserPreferences.KEY_SHOW_CODES_ON_HOME] ?: false)
  }
}
