/*
 * Holds the account detail screen as one immutable value: the account, its current code and
 * countdown, and any status fetch with its result.
 */
package com.td.authenticator.ui.screens.account_detail

import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.AccountStatusResponse
import com.td.authenticator.util.Constants

data class AccountDetailUiState(
    val account: Account? = null,
    val code: String = "",
    val remainingSeconds: Int = Constants.DEFAULT_PERIOD,
    val progressFraction: Float = 1f,
    val isFetchingStatus: Boolean = false,
    val accountStatus: AccountStatusResponse? = null,
    val isLoaded: Boolean = false
)
