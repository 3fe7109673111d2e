/*
 * Describes one one-time-password account as an immutable value, with defaults filling every field
 * a caller leaves out.
 */
package com.td.authenticator.domain.model

import com.td.authenticator.util.Constants
import java.util.UUID

/**
 * Omitting id draws a fresh random UUID, and omitting createdAt stamps the current epoch
 * milliseconds.
 */
data class Account(
    val id: String = UUID.randomUUID().toString(),
    val issuer: String,
    val accountName: String,
    val displayName: String = "",
    val secret: String,
    val algorithm: Algorithm = Algorithm.SHA1,
    val digits: Int = Constants.DEFAULT_DIGITS,
    val period: Int = Constants.DEFAULT_PERIOD,
    val type: OtpType = OtpType.TOTP,
    val counter: Long = 0,
    val iconColor: Int = 0,
    val order: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
