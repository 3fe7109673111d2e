/*
 * Draws one account row of the home list from an AccountWithCode: avatar, title and account name,
 * the current code with a countdown, and a status check with its result. The avatar uses a bundled
 * logo found by issuer when one exists and no load error has been flagged; otherwise it shows a
 * coloured circle with the title's first letter. formatCode splits the code into two
 * space-separated halves and masks it when codes are hidden. The status check is driven from
 * outside: the card only calls onCheckStatus and shows isLoadingStatus and accountStatus as given.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.td.authenticator.domain.model.AccountStatusResponse
import com.td.authenticator.util.getFirstLetter
import com.td.authenticator.util.toDisplayIssuer

/**
 * Splits a code into two groups, e.g. "123456" becomes "123 456". A masked code keeps the same
 * shape with every digit shown as "•".
 */
internal fun formatCode(code: String, masked: Boolean): String {
    // Each character is replaced by one dot, so a masked code has the same length, and the same
    // grouping, as the real one.
    val shown = if (masked) "•".repeat(code.length) else code
    // Chunk size is half the length, rounded up. Six characters give 3 and 3 ("123 456"), eight
    // give 4 and 4, and seven give 4 and 3 ("1234 567"). For an empty code, coerceAtLeast(1)
    // avoids the size of 0 that chunked rejects, and the result is an empty string.
    return shown.chunked(((shown.length + 1) / 2).coerceAtLeast(1)).joinToString(" ")
}

/**
 * One account on the home list. With showCopyButton off (codes hidden on home) the code is masked
 * and no copy button is shown.
 */
@Composable
fun AccountCard(
    accountWithCode: AccountWithCode,
    showCopyButton: Boolean,
    onCopyClick: () -> Unit,
    isLoadingStatus: Boolean,
    accountStatus: AccountStatusResponse?,
    onCheckStatus: () -> Unit,
    onClick: () -> Unit
) {
    val account = accountWithCode.account
    // A blank display name falls back to the issuer in display form. The same title feeds the
    // avatar letter and the logo's content description.
    val title = account.displayName.ifBlank { account.issuer.toDisplayIssuer() }
    val context = LocalContext.current
    // A result of 0 is treated below as meaning there is no bundled logo for this issuer.
    val logoResId = LogoHelper.getLogoResId(account.issuer)
    // Reset per issuer, so a failed logo does not hide the logo of the next issuer in this slot.
    val hasLogoError = remember(account.issuer) { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo is used only when a resource id exists and no load error is flagged for
                // this issuer. Otherwise the letter avatar below is drawn.
                if (logoResId != 0 && !hasLogoError.value) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(logoResId)
                            .listener(AccountCardImageListener(hasLogoError, hasLogoError))
                            .build(),
                        contentDescription = title,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                    )
                } else {
                    // 0 means no colour was chosen for the account.
                    val circleColor = if (account.iconColor != 0) {
                        // The stored Int is read as an ARGB colour value.
                        Color(account.iconColor)
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(circleColor),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = title.getFirstLetter(),
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = account.accountName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The copy button and the unmasked code both depend on showCopyButton. When it is
                // false, neither copying nor the real digits are offered.
                if (showCopyButton) {
                    IconButton(onClick = onCopyClick) {
                        HomeIcons.copyIcon()
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The code row is always shown. When showCopyButton is false it shows the dotted
                // form from formatCode instead of the digits.
                Text(
                    text = formatCode(accountWithCode.code, masked = !showCopyButton),
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "${accountWithCode.remainingSeconds}秒",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Progress is remaining seconds divided by the period. For example, 12 seconds
                // left of 30 gives 0.4. A period of 0 is treated as 1, so the division stays
                // finite.
                CircularProgressIndicator(
                    progress = {
                        accountWithCode.remainingSeconds.toFloat() / account.period.coerceAtLeast(1)
                    },
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The button is disabled while a check is running, and a small spinner appears
                // beside it for that time.
                TextButton(onClick = onCheckStatus, enabled = !isLoadingStatus) {
                    Text("查询状态")
                }
                if (isLoadingStatus) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
            // Nothing is shown while accountStatus is null. The message is optional, and it is
            // drawn in the error colour when success is false.
            if (accountStatus != null) {
                accountStatus.message?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (accountStatus.success) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                    )
                }
                // Held in a local val, so the null and blank check below also applies inside the
                // click lambda.
                val linkUrl = accountStatus.linkUrl
                if (!linkUrl.isNullOrBlank()) {
                    val uriHandler = LocalUriHandler.current
                    // runCatching swallows any exception thrown by openUri, so a link that cannot
                    // be opened makes the tap do nothing instead of crashing. The button text
                    // falls back to the URL itself when linkText is null.
                    TextButton(onClick = { runCatching { uriHandler.openUri(linkUrl) } }) {
                        Text(accountStatus.linkText ?: linkUrl)
                    }
                }
            }
        }
    }
}
