/*
 * Keeps a settings screen's state in sync with stored user preferences and writes the user's
 * changes back. Construction starts six coroutines. Each collects one preference flow and copies
 * its latest value into one field of a single state flow. Setters only launch writes and rely on
 * those collectors to refresh the state. Two setters first check the current state and, when a
 * rule fails, put an error message into the state instead of writing; it stays until clearError
 * runs.
 */
package com.td.authenticator.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.td.authenticator.data.preferences.UserPreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val userPreferences: UserPreferences
) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadPreferences()
    }

    /**
     * Each preference gets its own coroutine because collect suspends for as long as its flow
     * keeps emitting. An exception from a flow is swallowed by catch, so that field keeps its last
     * value or its SettingsUiState default.
     */
    private fun loadPreferences() {
        viewModelScope.launch {
            userPreferences.biometricEnabled
                .catch { /* ignore */ }
                .collect { enabled ->
                    _uiState.update { it.copy(biometricEnabled = enabled) }
                }
        }
        viewModelScope.launch {
            userPreferences.themeMode
                .catch { /* ignore */ }
                .collect { mode ->
                    _uiState.update { it.copy(themeMode = mode) }
                }
        }
        viewModelScope.launch {
            userPreferences.copyNotificationEnabled
                .catch { /* ignore */ }
                .collect { enabled ->
                    _uiState.update { it.copy(copyNotificationEnabled = enabled) }
                }
        }
        viewModelScope.launch {
            userPreferences.appLockEnabled
                .catch { /* ignore */ }
                .collect { enabled ->
                    _uiState.update { it.copy(appLockEnabled = enabled) }
                }
        }
        viewModelScope.launch {
            userPreferences.minimizeAfterCopy
                .catch { /* ignore */ }
                .collect { enabled ->
                    _uiState.update { it.copy(minimizeAfterCopy = enabled) }
                }
        }
        // Only the presence of a PIN hash reaches the state: a null or empty hash both give hasPin
        // false.
        viewModelScope.launch {
            userPreferences.pinHash
                .catch { /* ignore */ }
                .collect { hash ->
                    _uiState.update { it.copy(hasPin = !hash.isNullOrEmpty()) }
                }
        }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        // 禁止生物识别而无其他解锁方式：要求 PIN 作为备用
        if (!enabled) {
            // This reads the values the collectors last stored. With app lock on and no PIN,
            // turning biometrics off is refused, because the lock would be left with no way to
            // unlock.
            val state = _uiState.value
            if (state.appLockEnabled && !state.hasPin) {
                _uiState.update {
                    it.copy(
                        error = "关闭生物识别前，请先设置 PIN 码作为备用解锁方式"
                    )
                }
                return
            }
        }
        viewModelScope.launch {
            userPreferences.setBiometricEnabled(enabled)
        }
    }

    fun setThemeMode(mode: String) {
        viewModelScope.launch {
            userPreferences.setThemeMode(mode)
        }
    }

    fun setCopyNotificationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            userPreferences.setCopyNotificationEnabled(enabled)
        }
    }

    fun setAppLockEnabled(enabled: Boolean) {
        // 启用 App 锁前，确保已设置解锁方式（PIN 或 生物识别）
        if (enabled) {
            val state = _uiState.value
            // Enabling the lock needs at least one unlock method. With biometrics off and no PIN,
            // nothing is written and only the error is set; disabling the lock is never blocked.
            if (!state.biometricEnabled && !state.hasPin) {
                _uiState.update { it.copy(error = "请先设置 PIN 码或开启生物识别解锁") }
                return
            }
        }
        viewModelScope.launch {
            userPreferences.setAppLockEnabled(enabled)
        }
    }

    fun setMinimizeAfterCopy(enabled: Boolean) {
        viewModelScope.launch {
            userPreferences.setMinimizeAfterCopy(enabled)
        }
    }

    /**
     * Other updates copy the state and keep the error, so it is only reset here.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
