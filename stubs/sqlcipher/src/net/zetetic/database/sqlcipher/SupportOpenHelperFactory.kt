// Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory.
// SQLCipher's native library cannot be loaded on this machine, so this stand-in opens the
// database through androidx.sqlite's framework SQLite helper instead: the file is NOT encrypted
// and the passphrase is accepted but not applied.
package net.zetetic.database.sqlcipher

import android.util.Log
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {

    private val delegate = FrameworkSQLiteOpenHelperFactory()

    override fun create(
        configuration: SupportSQLiteOpenHelper.Configuration
    ): SupportSQLiteOpenHelper = delegate.create(
        SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(KeepFileOnCorruption(configuration.callback))
            .noBackupDirectory(configuration.useNoBackupDirectory)
            .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
            .build()
    )

    /**
     * SQLCipher reports a file it cannot read ("file is not a database", code 26) as a failed
     * open and leaves the file alone, so the caller can restore it. The framework helper would
     * take it for corruption and delete the file (the default [SupportSQLiteOpenHelper.Callback
     * .onCorruption]), silently opening an empty database instead. This callback keeps the file,
     * so the open fails as it does with SQLCipher; everything else goes to [callback].
     */
    private class KeepFileOnCorruption(
        private val callback: SupportSQLiteOpenHelper.Callback
    ) : SupportSQLiteOpenHelper.Callback(callback.version) {
        override fun onConfigure(db: SupportSQLiteDatabase) = callback.onConfigure(db)
        override fun onCreate(db: SupportSQLiteDatabase) = callback.onCreate(db)
        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            callback.onUpgrade(db, oldVersion, newVersion)
        override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            callback.onDowngrade(db, oldVersion, newVersion)
        override fun onOpen(db: SupportSQLiteDatabase) = callback.onOpen(db)
        override fun onCorruption(db: SupportSQLiteDatabase) {
            Log.e("SQLCipherStandIn", "Database unreadable, file kept: ${db.path}")
        }
    }
}
