/*
 * Draws one row of the home account list as an AccountCard for the item at a given index. The UI
 * state, the set of loading ids and the status map are read through State holders, so each
 * recomposition sees their current values. The copy callback goes to the clipboard, the status
 * check to the view model, and the click to the caller's handler.
 */
package com.td.authenticator.ui.screens.home

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.td.authenticator.domain.model.AccountStatusResponse
import com.td.authenticator.util.copyToClipboard

/**
 * Content of one row in the home account list.
 */
class HomeAccountItem(
    private val items: List<AccountWithCode>,
    private val context: Context,
    private val uiStateDelegate: State<HomeUiState>,
    private val viewModel: HomeViewModel,
    private val onAccountClick: (String) -> Unit,
    private val loadingAccountsDelegate: State<Set<String>>,
    private val accountStatusesDelegate: State<Map<String, AccountStatusResponse>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        val uiState = uiStateDelegate.value
        // The remember is keyed on the delegate rather than its value, so the lambda reads the
        // settings at click time and not at composition.
        val onCopy: () -> Unit = remember(
            context,
            item,
            uiStateDelegate
        ) {
            {
                context.copyToClipboard(
                    item.code,
                    showNotification = uiStateDelegate.value.copyNotificationEnabled
                )
                // The task moves to the back only when the context is an Activity; any other
                // context skips this step.
                if (uiStateDelegate.value.minimizeAfterCopy) {
                    (context as? Activity)?.moveTaskToBack(true)
                }
            }
        }
        // The loading flag and the status are both looked up by account id, and an id missing from
        // the map gives a null status.
        AccountCard(
            accountWithCode = item,
            showCopyButton = uiState.showCodesOnHome,
            onCopyClick = onCopy,
            isLoadingStatus = loadingAccountsDelegate.value.contains(item.account.id),
            accountStatus = accountStatusesDelegate.value[item.account.id],
            onCheckStatus = remember(viewModel, item) {
                {
                    viewModel.fetchAccountStatus(item.account.id)
                }
            },
            onClick = remember(onAccountClick, item) {
                {
                    onAccountClick(item.account.id)
                }
            }
        )
    }
}
