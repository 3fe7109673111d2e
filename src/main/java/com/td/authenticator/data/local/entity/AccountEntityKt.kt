/*
 * Converts between the stored AccountEntity and the domain Account field by field, turning
 * algorithm and type between strings and their domain types.
 */
@file:JvmName("AccountEntityKt")

package com.td.authenticator.data.local.entity

import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.model.OtpType

/**
 * OtpType.valueOf throws IllegalArgumentException when the stored type is not an exact enum name.
 */
fun AccountEntity.toDomain(): Account = Account(
    id = id, issuer = issuer, accountName = accountName,
    displayName = displayName, secret = secret,
    algorithm = Algorithm.fromString(algorithm),
    digits = digits, period = period,
    type = OtpType.valueOf(type), counter = counter,
    iconColor = iconColor, order = order, createdAt = createdAt
)

fun Account.toEntity(): AccountEntity = AccountEntity(
    id = id, issuer = issuer, accountName = accountName,
    displayName = displayName, secret = secret,
    algorithm = algorithm.value, digits = digits, period = period,
    type = type.name, counter = counter,
    iconColor = iconColor, order = order, createdAt = createdAt
)
