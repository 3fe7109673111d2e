/*
 * Serializable pair of an encrypted identity string and an OTP code.
 */
package com.td.authenticator.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountStatusRequest(
    val encryptedIdentity: String,
    val otpCode: String,
)
