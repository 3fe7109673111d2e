package com.td.authenticator.ui.screens.pin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.td.authenticator.data.preferences.UserPreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class PinSetupViewModel @Inject constructor(
    private val userPreferences: UserPreferences
) : ViewModel() {

    fun setPin(pin: String, onComplete: () -> Unit) {
        // onComplete runs on the main thread once the PIN is stored; the caller leaves through it,
        // so the ViewModel is not cleared before the write finishes.
        viewModelScope.launch {
            // 设置 PIN 码
            userPreferences.setPinHash(pin)
            onComplete()
        }
    }
}
