package com.td.authenticator.data.local.entity

/**
 * Algorithm and type are stored as plain strings; createdAt defaults to construction time in
 * milliseconds.
 */
data class AccountEntity(
    val id: String,
    val issuer: String,
    val accountName: String,
    val displayName: String = "",
    val secret: String,
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
    val type: String = "TOTP",
    val counter: Long = 0,
    val iconColor: Int = 0,
    val order: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
