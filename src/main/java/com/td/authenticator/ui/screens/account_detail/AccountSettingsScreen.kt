/*
 * Lets the user rename an account or delete it, using the uiState of AccountDetailViewModel and
 * its renameAccount and deleteAccount calls. The text field starts from the loaded account's
 * display name and is saved through renameAccount. On success it shows a toast and calls onBack;
 * on failure the message appears under the field. Delete first raises a flag that shows a
 * confirmation dialog, and only the dialog's confirm button calls deleteAccount, whose completion
 * goes to onHome rather than onBack. The error and dialog flags use plain remember, so they start
 * over if the screen is recreated.
 */
package com.td.authenticator.ui.screens.account_detail

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.td.authenticator.ui.screens.account_detail.AccountDetailSlots.backIcon

/**
 * 账户设置：修改显示名称，或删除账户（需确认）后回到首页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSettingsScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    viewModel: AccountDetailViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // When account is null, the rememberSaveable key below is null and the field starts as an
    // empty string. Once an account arrives, the key changes and the field is filled with its
    // display name.
    val account = uiState.account
    // Keyed on the id, so the field is filled once the account has loaded and keeps the user's
    // edits afterwards.
    var name by rememberSaveable(account?.id) { mutableStateOf(account?.displayName.orEmpty()) }
    // Holds the message from the last failed rename. Each save clears it first, so an old message
    // does not stay on screen while a new attempt runs.
    var error by remember { mutableStateOf<String?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("账户设置") },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("显示名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            // The field text goes to renameAccount exactly as typed, since this screen makes no
            // check of its own on the name. Toast and onBack run only through onSuccess, so a
            // failed save keeps the user on this screen with the text unchanged.
            Button(
                onClick = {
                    error = null
                    viewModel.renameAccount(
                        name,
                        onSuccess = {
                            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                            onBack()
                        },
                        onError = { error = it }
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
            ) {
                Text("保存")
            }
            // The error container colour marks this as the destructive action. The tap only opens
            // the dialog and deletes nothing by itself.
            Button(
                onClick = { showDeleteDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth().padding(top = 32.dp)
            ) {
                Text("删除账户")
            }
        }
    }

    if (showDeleteDialog) {
        // The dialog is drawn outside the Scaffold, over the whole screen. Tapping outside it or
        // pressing 取消 only clears the flag. Confirm clears the flag before calling deleteAccount,
        // so the dialog closes at once, and onHome runs only when deleteAccount invokes its
        // callback.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("确认删除") },
            text = { Text("删除后将无法再生成该账户的验证码。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        viewModel.deleteAccount { onHome() }
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消") }
            }
        )
    }
}
