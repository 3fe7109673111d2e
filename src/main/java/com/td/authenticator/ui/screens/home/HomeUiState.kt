/*
 * Immutable home screen state: accounts paired with codes, loading and error status, the last
 * deleted account, and copy and display flags.
 */
package com.td.authenticator.ui.screens.home

import com.td.authenticator.domain.model.Account

data class HomeUiState(
    val accounts: List<AccountWithCode> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val lastDeletedAccount: Account? = null,
    val copyNotificationEnabled: Boolean = true,
    val minimizeAfterCopy: Boolean = false,
    val showCodesOnHome: Boolean = false
)
