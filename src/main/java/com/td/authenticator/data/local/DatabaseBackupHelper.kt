package com.td.authenticator.data.local

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Keeps a copy of the last database file that opened successfully.
 *
 * [markHealthy] is called right after an open succeeded and copies the file, as it is at that
 * moment, over the backup; [backup] only reports that copy. A file that failed to open, or that
 * was damaged after its last successful open, is therefore never copied over a good backup. The
 * backup sits next to the database as `<name>.bak` (plus `<name>.bak-wal` when the database had
 * a write-ahead log).
 */
object DatabaseBackupHelper {
    private const val TAG = "DbBackupHelper"
    private const val BACKUP_SUFFIX = ".bak"
    private val SIDE_FILE_SUFFIXES = listOf("-wal", "-shm", "-journal")

    /**
     * The backup taken by the last [markHealthy].
     *
     * @return the backup path, or null when no backup exists.
     */
    fun backup(context: Context, dbName: String): String? {
        val backupFile = File(getBackupPath(context, dbName))
        return if (backupFile.exists()) backupFile.path else null
    }

    /**
     * Records that the database just opened successfully by copying it over the backup. Never
     * throws, because a failure here must not be taken for a failed open.
     */
    fun markHealthy(context: Context, dbName: String) {
        try {
            copyWithWal(context.getDatabasePath(dbName), File(getBackupPath(context, dbName)))
        } catch (e: Exception) {
            Log.e(TAG, "Database backup failed", e)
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
        // Copied beside the target and renamed over it, so a copy cut short never replaces it.
        val partial = File(to.path + ".part")
        from.copyTo(partial, overwrite = true)
        if (!partial.renameTo(to)) throw IOException("Could not replace $to")
        val fromWal = File(from.path + "-wal")
        val toWal = File(to.path + "-wal")
        if (fromWal.exists()) fromWal.copyTo(toWal, overwrite = true) else toWal.delete()
    }
}
