package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesFlowMap6Collector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
  override suspend fun emit(value: T) {
    val preferences = value as Preferences
    // An absent key reads as false, so an empty store emits false.
    val result = preferences[UserPreferences.KEY_SHOW_CODES_ON_HOME] ?: false
    collector.emit(result)
  }
}
