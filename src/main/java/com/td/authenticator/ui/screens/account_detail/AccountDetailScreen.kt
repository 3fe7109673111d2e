/*
 * Shows one account's current code, countdown and progress bar, with the status block the server
 * returned below them. All data comes from AccountDetailViewModel's uiState, collected while the
 * screen is at least started. The screen only renders that state and copies values to the
 * clipboard. While the account is null, the body stays blank until loading ends and then says the
 * account is missing.
 */
package com.td.authenticator.ui.screens.account_detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.td.authenticator.domain.model.AccountStatusResponse
import com.td.authenticator.ui.screens.account_detail.AccountDetailSlots.accountInfoTitle
import com.td.authenticator.ui.screens.account_detail.AccountDetailSlots.backIcon
import com.td.authenticator.ui.screens.account_detail.AccountDetailSlots.copyAddressIcon
import com.td.authenticator.ui.screens.account_detail.AccountDetailSlots.copyTokenIcon
import com.td.authenticator.ui.screens.account_detail.AccountDetailSlots.settingsIcon
import com.td.authenticator.util.copyToClipboard
import com.td.authenticator.util.toDisplayIssuer

/**
 * 账户信息：当前验证码及倒计时，以及支持的发行方返回的账户状态。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDetailScreen(
    onBack: () -> Unit,
    onAccountSettings: (String) -> Unit,
    viewModel: AccountDetailViewModel = hiltViewModel()
) {
    // Collection pauses when the lifecycle drops below STARTED, so a backgrounded screen stops
    // receiving state updates.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Held in a local val so the null checks below smart-cast it to non-null.
    val account = uiState.account

    Scaffold(
        topBar = {
            TopAppBar(
                title = accountInfoTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    // Settings need an account id, so the icon appears once the account is loaded.
                    account?.let {
                        IconButton(onClick = { onAccountSettings(it.id) }, content = settingsIcon)
                    }
                }
            )
        }
    ) { padding ->
        if (account == null) {
            // Nothing is shown before loading finishes, so the not-found text does not flash while
            // the account is still being read.
            if (uiState.isLoaded) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text("账户不存在")
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A blank display name falls back to the issuer in its display form.
                Text(account.displayName.ifBlank { account.issuer.toDisplayIssuer() }, style = MaterialTheme.typography.titleLarge)
                Text(
                    account.accountName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // groupCode splits the code at the rounded-up half: seven digits give "1234
                    // 567" and eight give "1234 5678". An empty code stays empty because the chunk
                    // size is kept at 1 or more.
                    Text(
                        groupCode(uiState.code),
                        style = MaterialTheme.typography.displayMedium,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f)
                    )
                    // Copies the raw code, without the space added for display.
                    IconButton(onClick = { context.copyToClipboard(uiState.code) }, content = copyTokenIcon)
                }
                Text(
                    "${uiState.remainingSeconds} 秒",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Passed as a lambda, so the progress value is read when the bar draws rather than
                // during composition.
                LinearProgressIndicator(
                    progress = { uiState.progressFraction },
                    modifier = Modifier.fillMaxWidth()
                )

                // The spinner and the status block are checked separately, so both can appear at
                // once.
                if (uiState.isFetchingStatus) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(top = 8.dp).size(20.dp),
                        strokeWidth = 2.dp
                    )
                }
                uiState.accountStatus?.let { status ->
                    StatusBlock(status)
                }
            }
        }
    }
}

/**
 * The status server's answer: message, link, address with its copy button, promo text and image.
 */
@Composable
private fun StatusBlock(status: AccountStatusResponse) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each server field is optional and is shown only when present, in this order.
        status.message?.let { Text(it) }
        status.linkUrl?.let { link ->
            TextButton(
                onClick = {
                    try {
                        // ACTION_VIEW hands the link to whatever app handles its scheme.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    } catch (_: ActivityNotFoundException) {
                        // No app can open the link; nothing to do.
                    }
                }
            ) {
                // When there is no link text, the raw link becomes the button label.
                Text(status.linkText ?: link)
            }
        }
        // Copied to a local val so the null check below smart-casts it for both the Text and the
        // copy action.
        val url = status.url
        // The address shows only when the server both sends it and sets urlVisible.
        if (status.urlVisible && url != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    url,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // Copied with its own clipboard label, unlike the code above, which passes no
                // label.
                IconButton(
                    onClick = { context.copyToClipboard(url, label = "地址") },
                    content = copyAddressIcon
                )
            }
        }
        status.promoText?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
        }
        status.adImageUrl?.let {
            // A null content description leaves the image out of accessibility services.
            AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Splits the code into two halves for reading, e.g. "123456" shows as "123 456".
 */
private fun groupCode(code: String): String =
    code.chunked(((code.length + 1) / 2).coerceAtLeast(1)).joinToString(" ")
