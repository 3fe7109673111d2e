package com.td.authenticator.data.local

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Keeps a copy of the last database file that opened successfully.
 *
 * [markHealthy] records that the database opened; the next [backup] copies the file over the
 * backup and uses that mark up, so a file that failed to open is never copied over a good
 * backup. The backup sits next to the database as `<name>.bak` (plus `<name>.bak-wal` when the
 * database had a write-ahead log).
 */
object DatabaseBackupHelper {
    private const val TAG = "DbBackupHelper"
    private const val BACKUP_SUFFIX = ".bak"
    private const val HEALTHY_SUFFIX = ".healthy"
    private val SIDE_FILE_SUFFIXES = listOf("-wal", "-shm", "-journal")

    /**
     * Copies the database to the backup if it was marked healthy since the last backup.
     *
     * @return the backup path, or null when no backup exists.
     */
    fun backup(context: Context, dbName: String): String? {
        val dbFile = context.getDatabasePath(dbName)
        val backupFile = File(getBackupPath(context, dbName))
        val healthyMark = File(dbFile.path + HEALTHY_SUFFIX)
        if (healthyMark.exists() && dbFile.exists()) {
            try {
                copyWithWal(dbFile, backupFile)
                // Only a new successful open allows the next copy.
                healthyMark.delete()
            } catch (e: Exception) {
                Log.e(TAG, "Database backup failed", e)
            }
        }
        return if (backupFile.exists()) backupFile.path else null
    }

    /**
     * Records that the database just opened successfully. Never throws, because a failure here
     * must not be taken for a failed open.
     */
    fun markHealthy(context: Context, dbName: String) {
        try {
            File(context.getDatabasePath(dbName).path + HEALTHY_SUFFIX).createNewFile()
        } catch (e: Exception) {
            Log.e(TAG, "Could not mark database healthy", e)
        }
    }

    fun getBackupPath(context: Context, dbName: String): String =
        context.getDatabasePath(dbName).path + BACKUP_SUFFIX

    /**
     * Replaces the database with the backup, dropping its -wal/-shm/-journal files first.
     *
     * @return false when there is no backup or copying failed.
     */
    fun restore(context: Context, dbName: String): Boolean {
        val dbFile = context.getDatabasePath(dbName)
        val backupFile = File(getBackupPath(context, dbName))
        if (!backupFile.exists()) {
            Log.w(TAG, "No database backup to restore")
            return false
        }
        return try {
            SIDE_FILE_SUFFIXES.forEach { File(dbFile.path + it).delete() }
            copyWithWal(backupFile, dbFile)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Database restore failed", e)
            false
        }
    }

    /**
     * Copies [from] and its write-ahead log, which holds commits not yet checkpointed into the
     * main file, to [to]; a stale log next to [to] is removed.
     */
    private fun copyWithWal(from: File, to: File) {
        from.copyTo(to, overwrite = true)
        val fromWal = File(from.path + "-wal")
        val toWal = File(to.path + "-wal")
        if (fromWal.exists()) fromWal.copyTo(toWal, overwrite = true) else toWal.delete()
    }
}
