// Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory.
// SQLCipher's native library cannot be loaded on this machine, so this stand-in opens the
// database through androidx.sqlite's framework SQLite helper instead: the file is NOT encrypted
// and the passphrase is accepted but not applied.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {

    private val delegate = FrameworkSQLiteOpenHelperFactory()

    override fun create(
        configuration: SupportSQLiteOpenHelper.Configuration
    ): SupportSQLiteOpenHelper = delegate.create(configuration)
}
