/*
 * Holds the add-account form as one immutable value: the entered fields, the OTP settings (SHA1,
 * TOTP and the Constants defaults to start), a preview code and the save outcome.
 */
package com.td.authenticator.ui.screens.add_account

import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.model.OtpType
import com.td.authenticator.util.Constants

data class AddAccountUiState(
    val issuer: String = "",
    val accountName: String = "",
    val displayName: String = "",
    val secret: String = "",
    val algorithm: Algorithm = Algorithm.SHA1,
    val digits: Int = Constants.DEFAULT_DIGITS,
    val period: Int = Constants.DEFAULT_PERIOD,
    val type: OtpType = OtpType.TOTP,
    val previewCode: String = "",
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val isSaved: Boolean = false
)
