package com.td.authenticator.di

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.td.authenticator.data.local.AppDatabase
import com.td.authenticator.data.local.DatabaseBackupHelper
import com.td.authenticator.data.local.DatabaseEncryptionManager
import com.td.authenticator.data.local.Migrations
import com.td.authenticator.data.local.dao.AccountDao
import com.td.authenticator.data.preferences.UserPreferences
import com.td.authenticator.network.AccountStatusDataSource
import com.td.authenticator.network.RealAccountStatusRepository
import com.td.authenticator.util.Constants
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    private const val TAG = "AppModule"

    @Provides
    @Singleton
    fun provideDatabaseEncryptionManager(
        @ApplicationContext context: Context
    ): DatabaseEncryptionManager {
        return DatabaseEncryptionManager(context)
    }

    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context,
        encryptionManager: DatabaseEncryptionManager,
    ): AppDatabase {
        // Backup before opening to protect against corruption
        val backupPath = DatabaseBackupHelper.backup(context, Constants.DATABASE_NAME)
        // A null path means no backup is available; opening proceeds either way.
        if (backupPath != null) {
            Log.d(TAG, "Database backup available at: $backupPath")
        }

        // SQLCipher encryption is mandatory; there is no unencrypted fallback.
        val passphrase = encryptionManager.getOrCreatePassphrase()
        Log.i(TAG, "SQLCipher encryption enabled for database")

        val database = buildDatabase(context, passphrase)

        // Room opens the database lazily. Touch it now so that a failure
        // triggers the recovery handling below.
        try {
            database.openHelper.writableDatabase
            // Marked healthy only after an open succeeded.
            DatabaseBackupHelper.markHealthy(context, Constants.DATABASE_NAME)
        } catch (e: Exception) {
            val backupPath = DatabaseBackupHelper.getBackupPath(context, Constants.DATABASE_NAME)
            Log.e(TAG, "Failed to open database. Backup preserved at: $backupPath", e)

            // Ensure the broken connection is closed before replacing the file.
            runCatching { database.close() }

            // A migration failure means a schema contract bug. Preserve user data for
            // forensics and recovery; do not route this through the destructive
            // corruption restore path.
            if (e.isMigrationFailure()) {
                // Thrown before any restore is attempted, so a migration error never reaches the
                // backup replacement below.
                throw IllegalStateException(
                    "Database schema/migration failure; refusing to destroy user data. " +
                        "Backup preserved at $backupPath",
                    e,
                )
            }

            // Try restoring from backup once; if that fails, crash rather than data loss.
            val restored = DatabaseBackupHelper.restore(context, Constants.DATABASE_NAME)
            // A false result falls through to rethrowing the original error; restore is tried
            // once, never looped.
            if (restored) {
                Log.w(TAG, "Database restored from backup, retrying open...")
                // Same passphrase and migrations as the first attempt, so only the database file
                // differs.
                val retryDb = buildDatabase(context, passphrase)
                // Verify the restored backup actually works before returning it.
                try {
                    retryDb.openHelper.writableDatabase
                    DatabaseBackupHelper.markHealthy(context, Constants.DATABASE_NAME)
                    Log.i(TAG, "Database recovered from backup")
                    return retryDb
                } catch (retryError: Exception) {
                    Log.e(TAG, "Database still failed to open after restore", retryError)
                    runCatching { retryDb.close() }
                    // Surface the error instead of returning a broken DB that would corrupt things later.
                    throw retryError
                }
            }
            
            // If restoring failed or wasn't possible, throw to avoid destructive recreations.
            throw e
        }

        // Reached only when the first open succeeded.
        return database
    }

    private fun buildDatabase(context: Context, passphrase: ByteArray): AppDatabase {
        // Load SQLCipher native library before Room opens any connection
        System.loadLibrary("sqlcipher")
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            Constants.DATABASE_NAME,
        )
            .openHelperFactory(SupportOpenHelperFactory(passphrase))
            // Keep explicit migrations, but do NOT use fallbackToDestructiveMigration():
            // TOTP accounts are irreplaceable and must never be deleted by a migration bug.
            .addMigrations(*Migrations.getAllMigrations())
            .build()
    }

    /**
     * Walks the whole cause chain; an IllegalStateException anywhere in it counts as a migration
     * failure and skips the restore path.
     */
    private fun Throwable.isMigrationFailure(): Boolean =
        generateSequence(this) { it.cause }.any { it is IllegalStateException }

    @Provides
    fun provideAccountDao(database: AppDatabase): AccountDao {
        return database.accountDao()
    }

    @Provides
    @Singleton
    fun provideUserPreferences(
        @ApplicationContext context: Context,
    ): UserPreferences {
        return UserPreferences(context)
    }

    @Provides
    @Singleton
    fun provideAccountStatusDataSource(): AccountStatusDataSource {
        return RealAccountStatusRepository()
    }
}
