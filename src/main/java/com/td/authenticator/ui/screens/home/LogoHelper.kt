/*
 * Maps an issuer name to a bundled logo drawable through a fixed alias table and a normalized,
 * exact-key lookup.
 */
package com.td.authenticator.ui.screens.home

import com.td.authenticator.R

object LogoHelper {
    /**
     * Keys are lowercase and trimmed to match the normalized lookup, and several aliases share one
     * drawable, such as "aws", "amazon" and "amazon web services".
     */
    private val logoMap = mapOf(
        "google" to R.drawable.ic_logo_google,
        "github" to R.drawable.ic_logo_github,
        "microsoft" to R.drawable.ic_logo_microsoft,
        "microsoft 365" to R.drawable.ic_logo_microsoft,
        "aws" to R.drawable.ic_logo_aws,
        "amazon web services" to R.drawable.ic_logo_aws,
        "amazon" to R.drawable.ic_logo_aws,
        "facebook" to R.drawable.ic_logo_facebook,
        "twitter" to R.drawable.ic_logo_twitter,
        "x" to R.drawable.ic_logo_twitter,
        "长乐" to R.drawable.ic_logo_changle,
        "changle" to R.drawable.ic_logo_changle,
        "newchangle" to R.drawable.ic_logo_changle,
        "推店" to R.drawable.ic_logo_tuidian,
        "tuidian" to R.drawable.ic_logo_tuidian,
        "阿里云" to R.drawable.ic_logo_aliyun,
        "alibaba cloud" to R.drawable.ic_logo_aliyun,
        "aliyun" to R.drawable.ic_logo_aliyun
    )

    // Returns 0 when no logo is known for the issuer
    fun getLogoResId(issuer: String): Int {
        // Only case and surrounding spaces are normalized, so " GitHub " finds ic_logo_github, but
        // "GitHub Enterprise" does not match "github" and gets 0.
        val normalizedIssuer = issuer.lowercase().trim()
        return logoMap[normalizedIssuer] ?: 0
    }
}
