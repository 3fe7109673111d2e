package com.td.authenticator.ui.screens.settings

/**
 * Defaults: theme "system", copy notification on, other toggles off, no error.
 */
data class SettingsUiState(val biometricEnabled: kotlin.Boolean = false, val themeMode: String = "system", val copyNotificationEnabled: kotlin.Boolean = true, val appLockEnabled: kotlin.Boolean = false, val minimizeAfterCopy: kotlin.Boolean = false, val hasPin: kotlin.Boolean = false, val error: String? = null)
