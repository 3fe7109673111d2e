package com.td.authenticator.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Ответ со статусом аккаунта.
 * Поле errorCode — JsonPrimitive: может прийти как число, логическое значение или строка.
 */
@Serializable
data class AccountStatusResponse(
    val success: Boolean = false,
    val message: String? = null,
    val linkUrl: String? = null,
    val linkText: String? = null,
    val errorCode: JsonPrimitive? = null,
    val promoText: String? = null,
    val url: String? = null,
    val urlVisible: Boolean = true,
    val adImageUrl: String? = null
)
