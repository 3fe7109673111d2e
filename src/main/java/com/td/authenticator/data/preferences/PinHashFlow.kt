/*
 * Adapts a Preferences flow into a nullable String flow: each collect re-collects upstream through
 * PinHashCollector, which wraps the downstream collector.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinHashFlow(private val flow: Flow<Preferences>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    flow.collect(PinHashCollector(collector))
  }
}
