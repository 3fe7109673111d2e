/*
 * Checks an entered PIN against stored preferences and reports the outcome through a callback.
 */
package com.td.authenticator.ui.screens.pin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.td.authenticator.data.preferences.UserPreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class PinVerifyViewModel @Inject constructor(
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * onResult runs on the main thread after the check finishes, and never runs if the ViewModel
     * is cleared first.
     */
    fun verifyPin(pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val isValid = userPreferences.isPinValid(pin)
            onResult(isValid)
        }
    }
}
