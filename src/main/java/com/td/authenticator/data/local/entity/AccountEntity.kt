/*
 * Room table row for one stored account, keyed by a string id; the extension functions in
 * AccountEntityKt map it to and from the domain Account.
 */
package com.td.authenticator.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.td.authenticator.util.Constants

/**
 * Column defaults fill rows written without those columns; Kotlin construction uses the Kotlin
 * defaults instead, so createdAt gets the current time, not 0.
 */
@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey
    val id: String,
    val issuer: String,
    val accountName: String,
    @ColumnInfo(defaultValue = "''")
    val displayName: String = "",
    val secret: String,
    @ColumnInfo(defaultValue = "'SHA1'")
    val algorithm: String = Constants.DEFAULT_ALGORITHM,
    @ColumnInfo(defaultValue = "6")
    val digits: Int = Constants.DEFAULT_DIGITS,
    @ColumnInfo(defaultValue = "30")
    val period: Int = Constants.DEFAULT_PERIOD,
    @ColumnInfo(defaultValue = "'TOTP'")
    val type: String = "TOTP",
    @ColumnInfo(defaultValue = "0")
    val counter: Long = 0,
    @ColumnInfo(defaultValue = "0")
    val iconColor: Int = 0,
    @ColumnInfo(defaultValue = "0")
    val order: Int = 0,
    @ColumnInfo(defaultValue = "0")
    val createdAt: Long = System.currentTimeMillis()
)
