/*
 * Searches the accounts in HomeViewModel's state as the user types in a field in the top bar. Each
 * recomposition filters the whole list again against the query, so results also track new codes. A
 * match is listed with its current code, masked or not by the same home setting. With no match, a
 * message takes the place of the list. A tap hands the account id to the caller.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.td.authenticator.ui.screens.pin.arrowBackIcon
import com.td.authenticator.util.toDisplayIssuer

/**
 * Filters the accounts by issuer, account name or display name, ignoring case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onAccountClick: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed query across activity recreation; it starts empty.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query matches every account.
    val results = uiState.accounts.filter {
        // Matches against the raw issuer, while the row shows its toDisplayIssuer form. For
        // example, "git" matches an issuer "GitHub" through any of the three fields.
        it.account.issuer.contains(query, ignoreCase = true) ||
            it.account.accountName.contains(query, ignoreCase = true) ||
            it.account.displayName.contains(query, ignoreCase = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = { Text("搜索账户") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = arrowBackIcon) }
            )
        }
    ) { padding ->
        if (results.isEmpty()) {
            // Also shown when there are no accounts at all, since results is then empty for any
            // query.
            Text(
                text = "没有匹配的账户",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .padding(padding)
                    .padding(16.dp)
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // Keyed by account id, which must be unique within results.
                items(results, key = { it.account.id }) { item ->
                    val account = item.account
                    // A tap passes only the account id to onAccountClick, not the item with its
                    // code.
                    ListItem(
                        headlineContent = {
                            Text(account.displayName.ifBlank { account.issuer.toDisplayIssuer() })
                        },
                        supportingContent = { Text(account.accountName) },
                        trailingContent = {
                            // Masked like the home list while codes are hidden there.
                            Text(
                                text = formatCode(item.code, masked = !uiState.showCodesOnHome),
                                style = MaterialTheme.typography.titleMedium,
                                fontFamily = FontFamily.Monospace
                            )
                        },
                        modifier = Modifier.clickable { onAccountClick(account.id) }
                    )
                }
            }
        }
    }
}
