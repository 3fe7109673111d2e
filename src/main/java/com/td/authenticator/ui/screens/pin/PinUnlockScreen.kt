/*
 * Asks for the PIN and hands it to PinVerifyViewModel, which answers through a callback. A true
 * answer calls onPinVerified; a false one shows an error and empties the field. PinField, defined
 * here and also used by PinSetupScreen, is a masked digit-only field with an optional error line.
 */
package com.td.authenticator.ui.screens.pin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * 输入 PIN 码解锁；错误时提示并清空输入。
 */
@Composable
fun PinUnlockScreen(
    onPinVerified: () -> Unit,
    viewModel: PinVerifyViewModel = hiltViewModel()
) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("输入 PIN 码", style = MaterialTheme.typography.headlineSmall)
        PinField(pin, { pin = it }, error, Modifier.padding(top = 24.dp))
        Button(
            onClick = {
                viewModel.verifyPin(pin) { ok ->
                    if (ok) {
                        onPinVerified()
                    } else {
                        error = "PIN 码错误"
                        // The error stays on screen after the field is cleared; typing does not
                        // remove it.
                        pin = ""
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
        ) {
            Text("解锁")
        }
    }
}

/**
 * A masked field that takes digits only, with [error] under it; shared by the PIN screens.
 */
@Composable
internal fun PinField(pin: String, onPinChange: (String) -> Unit, error: String?, modifier: Modifier) {
    // The digit filter tests the whole new value. A paste of "12a4" is dropped and the old value
    // stays, while an empty value passes because all() is true for it, so deleting works. The mask
    // changes only what is drawn; callers get the real digits.
    OutlinedTextField(
        value = pin,
        onValueChange = { value -> if (value.all { it.isDigit() }) onPinChange(value) },
        label = { Text("PIN 码") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = modifier.fillMaxWidth()
    )
    // Only the text field receives the caller's modifier. The message sits below it with its own
    // padding and appears only when error is non-null.
    error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
