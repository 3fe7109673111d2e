package com.td.authenticator.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.td.authenticator.data.local.dao.AccountDao
import com.td.authenticator.data.local.entity.AccountEntity

/**
 * Room database holding the `accounts` table. Version 2 is the schema [Migrations.MIGRATION_1_2]
 * creates; AppModule builds it with the SQLCipher open helper.
 */
@Database(entities = [AccountEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
}
