package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesFlowMap7Collector<T>(private val collector: FlowCollector<String?>) :
    FlowCollector<T> {
  override suspend fun emit(value: T) {
    val preferences = value as Preferences
    // No default here: when the key is absent, null is emitted.
    val result = preferences[UserPreferences.KEY_PIN_HASH]
    collector.emit(result)
  }
}
