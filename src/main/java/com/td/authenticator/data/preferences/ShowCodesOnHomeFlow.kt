/*
 * Adapts a Preferences flow into a Boolean flow: each collect starts a fresh upstream collection,
 * handing every snapshot to ShowCodesOnHomeCollector, which wraps the downstream collector.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowCodesOnHomeFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(ShowCodesOnHomeCollector(collector))
  }
}
