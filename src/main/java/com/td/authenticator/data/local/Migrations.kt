package com.td.authenticator.data.local

import android.util.Log
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.Locale

/**
 * Database migrations for TD Authenticator.
 *
 * Migrations must:
 * - Preserve existing user data
 * - Create backups before destructive operations
 */
object Migrations {
    
    private const val TAG = "DbMigration"

    /**
     * Migration from version 1 to version 2.
     *
     * Copies the legacy table into a backup table, recreates `accounts` with the
     * v2 schema and restores the rows from the backup.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {

        override fun migrate(db: SupportSQLiteDatabase) {
            Log.w(TAG, "Migrating database from version 1 to 2")
            
            // Backup existing data to backup table
            // This allows us to verify the migration succeeded before committing
            db.execSQL("DROP TABLE IF EXISTS `accounts_backup`")
            // The `DROP` above removes a backup left by an earlier aborted run, so this `CREATE`
            // does not fail on an existing table. `CREATE TABLE ... AS SELECT` copies rows and
            // column names only, without constraints.
            db.execSQL("CREATE TABLE `accounts_backup` AS SELECT * FROM `accounts`")
            Log.i(TAG, "Backed up existing accounts to accounts_backup")
            
            // Discover the real shape of the old table.
            val legacyColumns = tableColumns(db, "accounts_backup")
            Log.i(TAG, "Detected v1 columns: $legacyColumns")

            // Both sides are compared lower-cased because SQLite column names are case-insensitive
            // and `tableColumns` lower-cases what it reads.
            val missingRequired = REQUIRED_V1_COLUMNS.filterNot { it.lowercase(Locale.ROOT) in legacyColumns }
            if (missingRequired.isNotEmpty()) {
                // Refuse rather than drop the table and lose every row: abort the
                // migration so the original `accounts` table is left intact.
                throw IllegalStateException(
                    "Migration 1→2 aborted: legacy table is missing required columns " +
                        "$missingRequired (found $legacyColumns). Original data preserved."
                )
            }
            
            // Capture the row count in the legacy table to verify the restore later.
            val legacyRowCount = countRows(db, "accounts_backup")
            
            // Drop the legacy table; its rows are preserved in accounts_backup
            db.execSQL("DROP TABLE IF EXISTS `accounts`")
            
            // Recreate the table with the v2 schema
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `accounts` (
                    `id` TEXT NOT NULL PRIMARY KEY,
                    `issuer` TEXT NOT NULL,
                    `accountName` TEXT NOT NULL,
                    `displayName` TEXT NOT NULL DEFAULT '',
                    `secret` TEXT NOT NULL,
                    `algorithm` TEXT NOT NULL DEFAULT 'SHA1',
                    `digits` INTEGER NOT NULL DEFAULT 6,
                    `period` INTEGER NOT NULL DEFAULT 30,
                    `type` TEXT NOT NULL DEFAULT 'TOTP',
                    `counter` INTEGER NOT NULL DEFAULT 0,
                    `iconColor` INTEGER NOT NULL DEFAULT 0,
                    `order` INTEGER NOT NULL DEFAULT 0,
                    `createdAt` INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent())
            
            // Copy only the columns that actually exist in the legacy table. Columns
            // missing from it fall back to the v2 defaults via COALESCE, so a legacy
            // table lacking e.g. `iconColor` or `createdAt` does not break the copy.
            fun legacyOr(column: String, literal: String): String =
                if (column.lowercase(Locale.ROOT) in legacyColumns) "COALESCE(`$column`, $literal)" else literal

            // For example, a legacy table with `digits` yields `COALESCE(\`digits\`, 6)`, so a
            // NULL becomes 6. Without that column, the literal `6` is used. Required columns are
            // copied as-is, so a NULL in any of them or a duplicate `id` makes this insert fail
            // against the v2 NOT NULL and PRIMARY KEY constraints.
            db.execSQL(
                """
                INSERT INTO `accounts`
                    (`id`, `issuer`, `accountName`, `displayName`, `secret`, `algorithm`,
                     `digits`, `period`, `type`, `counter`, `iconColor`, `order`, `createdAt`)
                SELECT
                    `id`,
                    `issuer`,
                    `accountName`,
                    ${legacyOr("displayName", "''")},
                    `secret`,
                    ${legacyOr("algorithm", "'SHA1'")},
                    ${legacyOr("digits", "6")},
                    ${legacyOr("period", "30")},
                    ${legacyOr("type", "'TOTP'")},
                    ${legacyOr("counter", "0")},
                    ${legacyOr("iconColor", "0")},
                    ${legacyOr("order", "0")},
                    ${legacyOr("createdAt", "0")}
                FROM `accounts_backup`
            """.trimIndent()
            )

            Log.i(TAG, "Restored compatible data from backup")
            
            // Verify the restore by comparing row counts before dropping the backup.
            val migratedRowCount = countRows(db, "accounts")
            // The counts can differ only if rows were not copied. The check throws before the
            // backup is dropped, so the backup is not removed on a mismatch.
            if (legacyRowCount != migratedRowCount) {
                throw IllegalStateException(
                    "Migration 1→2 integrity check failed: accounts_backup=$legacyRowCount rows, " +
                        "accounts=$migratedRowCount rows. Original data preserved."
                )
            }
            
            // Only drop backup after successful verification
            db.execSQL("DROP TABLE IF EXISTS `accounts_backup`")

            Log.i(TAG, "Migration 1→2 completed, $migratedRowCount account(s) preserved")
        }
    }

    /**
     * Columns the v1 `accounts` table must hold for the migration to proceed.
     */
    private val REQUIRED_V1_COLUMNS = listOf("id", "issuer", "accountName", "secret")

    /**
     * Column names (lower-cased) a legacy table exposes, read via PRAGMA rather
     * than assumed. Returns an empty set if the table is not found, which makes the
     * missing-required check abort instead of attempting a blind copy.
     */
    private fun tableColumns(db: SupportSQLiteDatabase, table: String): Set<String> {
        val columns = mutableSetOf<String>()
        db.query("PRAGMA table_info(`$table`)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            // `getColumnIndex` returns -1 when the field is absent, and reading with -1 would
            // fail.
            if (nameIndex >= 0) {
                while (cursor.moveToNext()) {
                    cursor.getString(nameIndex)?.let { columns += it.lowercase(Locale.ROOT) }
                }
            }
        }
        return columns
    }

    /** Number of rows in [table]. */
    private fun countRows(db: SupportSQLiteDatabase, table: String): Long {
        // `COUNT(*)` always returns exactly one row. The 0L fallback covers only a cursor that
        // cannot move.
        db.query("SELECT COUNT(*) FROM `$table`").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }
    
    /**
     * Get all migrations for the database.
     * Add new migrations here as the schema evolves.
     */
    fun getAllMigrations(): Array<Migration> {
        // Each entry covers one version step, and Room chains them to reach the target version.
        return arrayOf(
            MIGRATION_1_2
        )
    }
}
