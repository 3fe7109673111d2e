package com.td.authenticator.domain.model

/**
 * Тип одноразового пароля.
 */
enum class OtpType {
    /** Time-based OTP (RFC 6238) */
    TOTP,
    /** HMAC-based OTP (RFC 4226) */
    HOTP
}
