/*
 * Form for a new OTP account whose field values all live in the uiState of AddAccountViewModel.
 * Each edit goes to an update function on the view model, and the screen only draws the state
 * back. An otpauth link passed in as scannedUri reaches importFromUri once per distinct value, and
 * when isSaved becomes true the screen navigates back. Chip rows pick type, algorithm, digits and
 * period from fixed sets, and a preview code and an error message appear only when the state
 * carries them. Save is disabled while isSaving is true, so further taps do nothing during a save.
 */
package com.td.authenticator.ui.screens.add_account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.model.OtpType
import com.td.authenticator.ui.screens.pin.arrowBackIcon

/**
 * 添加账户：手动填写，或由 otpauth:// 链接（扫码或外部打开）预先填好。保存成功后返回。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddAccountScreen(
    scannedUri: String?,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    viewModel: AddAccountViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Saved across recreation, so a rotation does not import the link again over the user's edits.
    var importedUri by rememberSaveable { mutableStateOf<String?>(null) }

    // The effect restarts each time scannedUri changes. A null value does nothing. A value equal
    // to importedUri is skipped, so a link is imported once even if the effect runs again. A new
    // value is recorded in importedUri before importFromUri is called.
    LaunchedEffect(scannedUri) {
        scannedUri?.let {
            if (it != importedUri) {
                importedUri = it
                viewModel.importFromUri(it)
            }
        }
    }

    // Keyed on isSaved, so the effect runs again when the flag changes. onBack is called only when
    // the flag is true; the false value at first composition does nothing.
    LaunchedEffect(uiState.isSaved) {
        if (uiState.isSaved) onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加账户") },
                navigationIcon = { IconButton(onClick = onBack, content = arrowBackIcon) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // All four text fields are controlled by the state: each keystroke goes through the
            // view model, and the shown text is whatever uiState holds afterwards.
            OutlinedTextField(
                value = uiState.issuer,
                onValueChange = viewModel::updateIssuer,
                label = { Text("发行方") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.accountName,
                onValueChange = viewModel::updateAccountName,
                label = { Text("账户名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.displayName,
                onValueChange = viewModel::updateDisplayName,
                label = { Text("显示名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = uiState.secret,
                onValueChange = viewModel::updateSecret,
                label = { Text("密钥") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Type chips are labelled with the enum constant's name. Algorithm chips use each
            // Algorithm's value property.
            ChoiceRow(
                title = "类型",
                options = OtpType.entries.map { it to it.name },
                selected = uiState.type,
                onSelect = viewModel::updateType
            )
            ChoiceRow(
                title = "算法",
                options = Algorithm.entries.map { it to it.value },
                selected = uiState.algorithm,
                onSelect = viewModel::updateAlgorithm
            )
            // Digits offer only 6 or 8, and period only 30 or 60. If the state holds another
            // number, for example 7 digits taken from an imported link, no chip in that row shows
            // as selected, because ChoiceRow marks a chip only on equality.
            ChoiceRow(
                title = "位数",
                options = listOf(6 to "6 位", 8 to "8 位"),
                selected = uiState.digits,
                onSelect = viewModel::updateDigits
            )
            ChoiceRow(
                title = "周期",
                options = listOf(30 to "30 秒", 60 to "60 秒"),
                selected = uiState.period,
                onSelect = viewModel::updatePeriod
            )

            // The label and the code appear only when previewCode has non-whitespace text. An
            // empty or blank preview hides both.
            if (uiState.previewCode.isNotBlank()) {
                Text("预览验证码", style = MaterialTheme.typography.labelMedium)
                Text(
                    uiState.previewCode,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            uiState.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The top bar arrow calls onBack, the same callback the save effect uses, while
                // this button calls onCancel, so the two exits can lead to different places.
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                    Text("取消")
                }
                // The button is enabled only while isSaving is false. Whether saving succeeds
                // shows up only through uiState, as errorMessage or isSaved.
                Button(
                    onClick = viewModel::saveAccount,
                    enabled = !uiState.isSaving,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("保存")
                }
            }
        }
    }
}

/**
 * A titled row of chips, exactly one of them selected.
 */
@Composable
private fun <T> ChoiceRow(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit
) {
    // Generic over the option type, so one row serves enums and plain Ints alike.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, modifier = Modifier.padding(end = 8.dp))
        // Chips keep the order of options. A chip is selected when its value equals selected, so
        // with no match none is selected and with repeated values more than one is. Tapping any
        // chip, even the one already selected, calls onSelect with its value.
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label) }
            )
        }
    }
}
