package com.td.authenticator.ui.screens.home

import com.td.authenticator.domain.model.Account

/**
 * An account together with its current code and the seconds left for it.
 */
data class AccountWithCode(
    val account: Account,
    val code: String,
    val remainingSeconds: Int
)
