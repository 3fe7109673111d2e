/*
 * Holds the settings screen state. By default biometrics, app lock and minimize-after-copy are
 * off, the copy notification is on, the theme is "system", there is no PIN and no error.
 */
package com.td.authenticator.ui.screens.settings

data class SettingsUiState(
    val biometricEnabled: Boolean = false,
    val themeMode: String = "system",
    val copyNotificationEnabled: Boolean = true,
    val appLockEnabled: Boolean = false,
    val minimizeAfterCopy: Boolean = false,
    val hasPin: Boolean = false,
    val error: String? = null
)
