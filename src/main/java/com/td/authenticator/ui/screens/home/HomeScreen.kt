/*
 * Shows the account list from HomeViewModel inside a modal drawer, whose items first close the
 * drawer and then go to scan, manual add or settings. Three flows are collected: uiState drives
 * the toolbar, the error line and the list, while the loading and status flows are handed as State
 * holders, together with the items, to HomeAccountItem. Deleting a row calls deleteAccount at once
 * and then offers an undo snackbar. Undo calls restoreAccount; otherwise the view model's
 * last-deleted record is cleared, but only if it still refers to this account. The toolbar also
 * toggles showCodesOnHome and leads to search and reorder.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.td.authenticator.domain.model.Account
import kotlinx.coroutines.launch

/**
 * Home: the account list with a drawer for adding accounts and opening settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onAddAccount: () -> Unit,
    onScan: () -> Unit,
    onSettings: () -> Unit,
    onSearch: () -> Unit,
    onReorder: () -> Unit,
    onAccountClick: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // Kept as State objects: HomeAccountItem reads them when a row composes or a copy happens.
    val uiStateDelegate = viewModel.uiState.collectAsStateWithLifecycle()
    val loadingAccountsDelegate = viewModel.loadingAccounts.collectAsStateWithLifecycle()
    val accountStatusesDelegate = viewModel.accountStatuses.collectAsStateWithLifecycle()
    // Only uiState is unwrapped here, so changes to it recompose HomeScreen itself. The other two
    // holders are read only inside the rows they are passed to.
    val uiState by uiStateDelegate
    val context = LocalContext.current
    // The drawer starts closed. Opening and closing it suspend while the animation runs, so both
    // are launched in scope.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Remembered so that the SnackbarHost and the delete callback share one host across
    // recompositions.
    val snackbarHostState = remember { SnackbarHostState() }

    // deleteAccount is called before the snackbar appears, and undo calls restoreAccount with no
    // argument, so it acts on whatever deletion the view model currently records.
    val onDelete: (Account) -> Unit = { account ->
        viewModel.deleteAccount(account)
        scope.launch {
            // A newer deletion replaces the snackbar of the previous one.
            snackbarHostState.currentSnackbarData?.dismiss()
            // showSnackbar suspends until the snackbar's action is pressed, it is dismissed, or
            // the short duration ends, and its result says which of these happened.
            val result = snackbarHostState.showSnackbar(
                message = "已删除",
                actionLabel = "撤销",
                duration = SnackbarDuration.Short
            )
            // Example: delete A, then delete B before A's snackbar ends. B's coroutine dismisses
            // A's snackbar, so A's call returns Dismissed. If the view model now records B, the
            // equality check fails for A and clears nothing, leaving B's record for B's own undo.
            if (result == SnackbarResult.ActionPerformed) {
                viewModel.restoreAccount()
            } else if (viewModel.uiState.value.lastDeletedAccount == account) {
                // Only this deletion's record is dropped, not one made by a later deletion.
                viewModel.clearLastDeletedAccount()
            }
        }
    }

    // The drawer is closed before navigating, so it is closed again when the user comes back.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text(
                    text = "TD身份验证器",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 24.dp)
                )
                NavigationDrawerItem(
                    label = { Text("扫码添加") },
                    icon = { Icon(Icons.Default.QrCodeScanner, contentDescription = null) },
                    selected = false,
                    onClick = {
                        scope.launch {
                            // The close is awaited, so onScan runs only after the drawer's close
                            // animation has finished. The other two drawer items follow the same
                            // order.
                            drawerState.closeDrawer()
                            onScan()
                        }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
                NavigationDrawerItem(
                    label = { Text("手动添加") },
                    icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    selected = false,
                    onClick = {
                        scope.launch {
                            drawerState.closeDrawer()
                            onAddAccount()
                        }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
                NavigationDrawerItem(
                    label = { Text("设置") },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                    selected = false,
                    onClick = {
                        scope.launch {
                            drawerState.closeDrawer()
                            onSettings()
                        }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("TD身份验证器") },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.openDrawer() } }) {
                            HomeIcons.menuIcon()
                        }
                    },
                    actions = {
                        IconButton(onClick = onSearch) {
                            HomeIcons.searchIcon()
                        }
                        IconButton(onClick = onReorder) {
                            HomeIcons.reorderIcon()
                        }
                        IconButton(onClick = { viewModel.toggleShowCodesOnHome() }) {
                            // The icon shows what a tap will do: hide when codes are shown, show
                            // when they are hidden.
                            if (uiState.showCodesOnHome) {
                                HomeIcons.hideCodesIcon()
                            } else {
                                HomeIcons.showCodesIcon()
                            }
                        }
                    }
                )
            },
            floatingActionButton = {
                FloatingActionButton(onClick = onAddAccount) {
                    HomeIcons.addIcon()
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // The error line sits above the list and is shown along with it, not in place of
                // it.
                uiState.errorMessage?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                val accounts = uiState.accounts
                // The empty hint needs both an empty list and loading finished. An empty list
                // while isLoading is true falls to the else branch, which draws a list with zero
                // rows.
                if (accounts.isEmpty() && !uiState.isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "暂无账户，点击右下角按钮添加",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Built anew on each recomposition of this branch, from the current accounts
                    // list. Every row calls it with its own item scope and index.
                    val accountItem = HomeAccountItem(
                        items = accounts,
                        context = context,
                        uiStateDelegate = uiStateDelegate,
                        viewModel = viewModel,
                        onAccountClick = onAccountClick,
                        loadingAccountsDelegate = loadingAccountsDelegate,
                        accountStatusesDelegate = accountStatusesDelegate
                    )
                    // The extra bottom padding lets the last card scroll up above the floating add
                    // button.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Count-based items, so each row is rendered by index; keys are account ids.
                        items(
                            count = accounts.size,
                            key = ItemKeyAt({ (it as AccountWithCode).account.id }, accounts),
                            contentType = ItemContentTypeAt(NullContentType, accounts)
                        ) { index ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the card all the width left after the delete
                                // button.
                                Box(modifier = Modifier.weight(1f)) {
                                    accountItem(this@items, index)
                                }
                                // The account is looked up by index in the accounts list captured
                                // by this composition, at the moment of the click.
                                IconButton(onClick = { onDelete(accounts[index].account) }) {
                                    HomeIcons.deleteIcon()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
