/*
 * Maps hash names to Algorithm entries case-insensitively, falling back to SHA1 for unrecognized
 * names.
 */
package com.td.authenticator.domain.model

/**
 * Алгоритм хеширования для OTP.
 */
enum class Algorithm(val value: String) {
    SHA1("SHA1"),
    SHA256("SHA256"),
    SHA512("SHA512");

    companion object {
        /**
         * For example, "sha256" gives SHA256, while "MD5" gives SHA1.
         */
        fun fromString(value: String): Algorithm {
            return entries.firstOrNull {
                it.value.equals(value, ignoreCase = true)
            } ?: SHA1
        }
    }
}
