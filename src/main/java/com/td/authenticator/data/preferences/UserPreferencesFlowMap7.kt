package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one value per upstream preferences snapshot, in upstream order.
 */
class UserPreferencesFlowMap7(private val flow: Flow<Preferences>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    flow.collect(UserPreferencesFlowMap7Collector(collector))
  }
}
