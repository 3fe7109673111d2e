/*
 * Maps each preferences snapshot to the biometric flag; an unset key reads as false.
 */
package com.td.authenticator.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.biometricEnabledFlow(): Flow<Boolean> =
    map { it[UserPreferences.KEY_BIOMETRIC_ENABLED] ?: false }
