/*
 * Takes a new PIN in two steps, entry and confirmation, using a single field and button whose
 * meaning switches with step. Both entries are kept in local state. A mismatch wipes them and
 * sends the user back to entry with a message. A match hands the PIN and onComplete to
 * PinSetupViewModel.setPin.
 */
package com.td.authenticator.ui.screens.pin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * 设置 PIN 码：先输入新的 PIN 码，再输入一次确认；两次不一致时回到第一步。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinSetupScreen(
    onBack: () -> Unit,
    onComplete: () -> Unit,
    viewModel: PinSetupViewModel = hiltViewModel()
) {
    // All four values live in remember only, so leaving this screen drops a half-entered PIN.
    var step by remember { mutableStateOf(PinStep.INPUT_NEW) }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置 PIN 码") },
                navigationIcon = { IconButton(onClick = onBack, content = arrowBackIcon) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)
        ) {
            // isInput decides which string the shared field edits and what a press of the button
            // does.
            val isInput = step == PinStep.INPUT_NEW
            Text(
                if (isInput) "输入新的 PIN 码" else "再次输入 PIN 码",
                style = MaterialTheme.typography.titleMedium
            )
            PinField(
                if (isInput) newPin else confirmPin,
                { if (isInput) newPin = it else confirmPin = it },
                error,
                Modifier.padding(top = 16.dp)
            )
            Button(
                onClick = {
                    if (isInput) {
                        // Only a minimum is checked here; PinField already keeps the value to
                        // digits. For example, "123" shows the error and stays on this step, while
                        // "1234" or longer moves on.
                        if (newPin.length < 4) {
                            error = "PIN 码至少 4 位"
                        } else {
                            // Clearing first keeps an old message from showing under the empty
                            // confirm field.
                            error = null
                            step = PinStep.CONFIRM_NEW
                        }
                    } else if (confirmPin != newPin) {
                        error = "两次输入的 PIN 码不一致"
                        // Both values are cleared so the retry starts from an empty field rather
                        // than the rejected PIN.
                        newPin = ""
                        confirmPin = ""
                        step = PinStep.INPUT_NEW
                    } else {
                        // Both entries match. onComplete is handed to the view model as its
                        // callback rather than called here.
                        viewModel.setPin(newPin, onComplete)
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
            ) {
                Text(if (isInput) "下一步" else "确认")
            }
        }
    }
}
