/*
 * Renders SettingsViewModel's state as a scrollable column of switch rows, a PIN entry row and a
 * radio group for the theme. Each control hands changes straight to a view model setter, and the
 * controls show only what uiState reports back. The PIN row only navigates, through onPinSetup. An
 * error in the state is shown as a dialog whose two close paths both call clearError.
 */
package com.td.authenticator.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.td.authenticator.ui.screens.pin.arrowBackIcon

/**
 * Theme values as stored by UserPreferences, with their labels.
 */
private val themeOptions = listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色")

/**
 * 设置界面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onPinSetup: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { IconButton(onClick = onBack, content = arrowBackIcon) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // The switch shows the new value only once uiState comes back with it, not at the
            // moment of the tap.
            SwitchRow("生物识别解锁", uiState.biometricEnabled, viewModel::setBiometricEnabled)
            SwitchRow("应用锁", uiState.appLockEnabled, viewModel::setAppLockEnabled)
            // The label follows hasPin, but both labels open the same onPinSetup route.
            Text(
                if (uiState.hasPin) "修改 PIN 码" else "设置 PIN 码",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPinSetup)
                    .padding(horizontal = 16.dp, vertical = 16.dp)
            )
            SwitchRow("复制提示", uiState.copyNotificationEnabled, viewModel::setCopyNotificationEnabled)
            SwitchRow("复制后最小化", uiState.minimizeAfterCopy, viewModel::setMinimizeAfterCopy)
            Text(
                "主题",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
            )
            // Radio rows come in themeOptions order. A stored value that matches none of the three
            // leaves every radio unselected.
            themeOptions.forEach { (mode, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = uiState.themeMode == mode,
                            role = Role.RadioButton,
                            onClick = { viewModel.setThemeMode(mode) }
                        )
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null, so the row's selectable is the only click target and
                    // carries the radio role.
                    RadioButton(selected = uiState.themeMode == mode, onClick = null)
                    Text(label, modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
    }

    // The view model keeps the error until clearError is called.
    uiState.error?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            confirmButton = {
                TextButton(onClick = viewModel::clearError) { Text("确定") }
            },
            text = { Text(message) }
        )
    }
}

/**
 * The whole row toggles, not only the switch.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable passes !checked to onCheckedChange, so tapping a row that is on requests off.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f))
        // null makes the Switch itself take no input, leaving the tap to the row's toggleable.
        Switch(checked = checked, onCheckedChange = null)
    }
}
