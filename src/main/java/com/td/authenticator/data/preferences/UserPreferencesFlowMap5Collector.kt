package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesFlowMap5Collector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
  override suspend fun emit(value: T) {
    val preferences = value as Preferences
    // An absent key reads as false, so the app stays in front after a copy by default.
    val result = preferences[UserPreferences.KEY_MINIMIZE_AFTER_COPY] ?: false
    collector.emit(result)
  }
}
