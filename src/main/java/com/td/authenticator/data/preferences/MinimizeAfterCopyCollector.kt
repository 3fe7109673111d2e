package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MinimizeAfterCopyCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An absent key reads as false, so the app stays in front after a copy by default.
    collector.emit(value[UserPreferences.KEY_MINIMIZE_AFTER_COPY] ?: false)
  }
}
