/*
 * Runs the app's storage layer under Robolectric against the real database file. Each test seeds
 * rows through withDb, which opens the database the way AppModule builds it and closes it again.
 * Most tests then start the app with launchApp and read HomeViewModel state through until, which
 * spins the main looper while it waits. The tests cover encryption of secrets at rest, a secret
 * that fails to decrypt, persisted ordering, migration from a version 1 schema, recovery of an
 * unreadable file from a backup, and salted PIN hashes. withDb always closes its connection,
 * including when its block throws, so the app never starts while the test still holds the file
 * open.
 */
package com.td.authenticator.data

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.td.authenticator.data.local.dao.AccountDao
import com.td.authenticator.data.local.entity.AccountEntity
import com.td.authenticator.di.AppModule
import com.td.authenticator.launchApp
import com.td.authenticator.security.DataEncryption
import com.td.authenticator.testing.keystore.AndroidKeyStoreStandIn
import com.td.authenticator.ui.screens.add_account.AddAccountViewModel
import com.td.authenticator.ui.screens.home.HomeViewModel
import com.td.authenticator.ui.theme.ThemeEntryPoint
import dagger.hilt.android.EntryPointAccessors
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * The rule does not start the activity, because launchApp does; the tests use the rule only
     * for waitUntil inside until.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so the path is resolved on each use; deleteDatabase, legacyDb and the read-only
     * check all act on this one file named DB.
     */
    private val dbFile get() = ctx.getDatabasePath(DB)

    /**
     * Runs AndroidKeyStoreStandIn.install before each test, so it is in place before any test body
     * creates DataEncryption or opens the database.
     */
    @Before fun keyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun secretsAreStoredEncryptedAndReadBackPlain() {
        // Seeds a row whose secret is plain Base32 before the app starts, so the app meets an
        // unencrypted row on launch.
        withDb { it.insertAccount(AccountEntity("old", "Old", "bob", secret = SECRET)) }
        launchApp().use { s ->
            lateinit var home: HomeViewModel
            s.onActivity {
                home = ViewModelProvider(it)[HomeViewModel::class.java]
                // Saves a second account through the add-account view model, so one secret comes
                // from the old row and one from a fresh insert.
                ViewModelProvider(it)[AddAccountViewModel::class.java].run {
                    updateIssuer("GitHub"); updateAccountName("alice"); updateSecret(SECRET2); saveAccount()
                }
            }
            // The list fills asynchronously, so the test waits for both rows before it compares
            // anything.
            until { home.uiState.value.accounts.size == 2 }
            // Compared as a set because the order of the two accounts is not under test; both
            // secrets must come back as the plain Base32 that went in.
            assertEquals(setOf(SECRET, SECRET2), home.uiState.value.accounts.map { it.account.secret }.toSet())
            // The plaintext row is encrypted by the startup migration, the new one on insert.
            until { withDb { it.getAllAccountsOnce() }.all { ENCRYPTED.matches(it.secret) } }
        }
    }

    @Test
    fun secretThatFailsToDecryptIsReportedNotUsedAndKept() {
        // Built directly on the app context; its output has the IV:ciphertext shape that ENCRYPTED
        // matches, and the splice below depends on that shape.
        val enc = DataEncryption(ctx)
        // One encryption's IV with another's ciphertext: in the encrypted form, but fails its check.
        val stored = enc.encryptToBase64(SECRET).substringBefore(':') + ":" + enc.encryptToBase64(SECRET).substringAfter(':')
        // Stored as it is, so the app is the first to try to decrypt it.
        withDb { it.insertAccount(AccountEntity("bad", "Bad", "eve", secret = stored)) }
        launchApp().use { s ->
            lateinit var home: HomeViewModel
            s.onActivity { home = ViewModelProvider(it)[HomeViewModel::class.java] }
            // A decryption failure must surface as an error message on the home state.
            until { home.uiState.value.errorMessage != null }
            // The account whose secret failed is left out of the list.
            assertTrue(home.uiState.value.accounts.isEmpty())
        }
        // Read after the app has closed: the row must still hold the exact spliced value, which
        // shows the failed decrypt neither rewrote nor removed it.
        assertEquals(stored, withDb { it.getAccountById("bad") }!!.secret)
    }

    @Test
    fun reorderPersists() {
        val enc = DataEncryption(ctx)
        // Rows a, b and c get orders 0, 1 and 2, and their secrets are already encrypted.
        withDb { dao ->
            listOf("a", "b", "c").forEachIndexed { i, id ->
                dao.insertAccount(AccountEntity(id, "I$id", id, secret = enc.encryptToBase64(SECRET), order = i))
            }
        }
        launchApp().use { s ->
            lateinit var home: HomeViewModel
            s.onActivity { home = ViewModelProvider(it)[HomeViewModel::class.java] }
            until { home.uiState.value.accounts.size == 3 }
            // Passes every id in its new order, which moves c to the front: c, a, b.
            home.updateAccountOrders(listOf("c", "a", "b"))
            // Waits until the UI shows the new order before closing the app, so the write is done
            // before the database is reopened.
            until { home.uiState.value.accounts.map { it.account.id } == listOf("c", "a", "b") }
        }
        // Expects getAllAccountsOnce to return rows in their stored order, so a fresh connection
        // must also read c, a, b.
        assertEquals(listOf("c", "a", "b"), withDb { it.getAllAccountsOnce().map { e -> e.id } })
    }

    @Test
    fun version1DatabaseMigratesAndIncompleteOneIsRefusedKeepingItsRows() {
        // A hand-made version 1 table with four columns and one row whose secret is plain text.
        legacyDb("id TEXT PRIMARY KEY, issuer TEXT, accountName TEXT, secret TEXT", "'1', 'GitHub', 'alice', '$SECRET'")
        // Opening through AppModule runs the migration; single fails if the row was lost or
        // doubled.
        val e = withDb { it.getAllAccountsOnce().single() }
        // Columns that version 1 lacks must come out as TOTP, 6 digits and 30 seconds, and the
        // secret is unchanged because only the database was opened, not the app.
        assertEquals(listOf("1", "GitHub", "alice", SECRET, "TOTP", 6, 30),
            listOf(e.id, e.issuer, e.accountName, e.secret, e.type, e.digits, e.period))

        // Starts the second case from an empty file.
        ctx.deleteDatabase(DB)
        // This version 1 table has no secret column.
        legacyDb("id TEXT PRIMARY KEY, issuer TEXT, accountName TEXT", "'2', 'GitLab', 'bob'")
        // Opening it must throw IllegalStateException instead of migrating.
        assertThrows(IllegalStateException::class.java) { openDb() }
        // Opened read-only so the check itself cannot change the file; version 1 and the bob row
        // show that the refused migration left the data as it was.
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(1, db.version)
            db.rawQuery("SELECT accountName FROM accounts", null).use { c ->
                assertTrue(c.moveToFirst()); assertEquals("bob", c.getString(0))
            }
        }
    }

    @Test
    fun unopenableDatabaseIsRestoredFromBackup() {
        // The first open creates the database and inserts one row.
        withDb { it.insertAccount(AccountEntity("1", "GitHub", "alice", secret = SECRET)) }
        // The test relies on this second open, standing for a later start, to leave behind a
        // backup that holds the row.
        withDb { } // a later start
        // Overwrites the file with 8192 bytes of 7, which SQLite cannot open as a database.
        dbFile.writeBytes(ByteArray(8192) { 7 })
        // The next open must bring back the row with id 1 from the backup.
        assertEquals(listOf("1"), withDb { it.getAllAccountsOnce().map { e -> e.id } })
    }

    @Test
    fun pinVerifiesOnlyItselfAndIsStoredSalted() = runBlocking {
        // Uses the app's own UserPreferences singleton through its Hilt entry point.
        val prefs = EntryPointAccessors.fromApplication(ctx, ThemeEntryPoint::class.java).userPreferences()
        // With no PIN set, even an empty entry is refused.
        assertFalse(prefs.isPinValid(""))
        prefs.setPinHash("1234")
        val first = prefs.pinHash.first()
        assertTrue(prefs.isPinValid("1234"))
        assertFalse(prefs.isPinValid("1235"))
        // The plain SHA-256 hex of the PIN, kept only to show that the stored hash differs from
        // it.
        val unsalted = MessageDigest.getInstance("SHA-256").digest("1234".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertNotEquals(unsalted, first)
        // Setting the same PIN again must store a different hash, which shows a fresh salt each
        // time, while 1234 still verifies.
        prefs.setPinHash("1234")
        assertNotEquals(first, prefs.pinHash.first())
        assertTrue(prefs.isPinValid("1234"))
    }

    /** Waits for [done], running the main looper (view model coroutines) meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Builds the database with the same provider functions the app's Hilt module uses, so the
     * tests open the database exactly as the app does.
     */
    private fun openDb() = AppModule.provideAppDatabase(ctx, AppModule.provideDatabaseEncryptionManager(ctx))

    /** Opens the database as the app does, runs [block] on its DAO and closes it. */
    private fun <T> withDb(block: suspend (AccountDao) -> T): T {
        val db = openDb()
        try {
            // runBlocking lets tests pass suspending DAO calls; the value is returned only after
            // the finally block has closed the database.
            return runBlocking { block(db.accountDao()) }
        } finally {
            // Runs even when block throws, so the file is not left open for the next step or for
            // the app.
            db.close()
        }
    }

    /**
     * Writes the database through the platform SQLite API, bypassing the app, so the test sets the
     * old schema exactly.
     */
    private fun legacyDb(columns: String, row: String) {
        // The databases directory may not exist yet in a fresh Robolectric app.
        dbFile.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use {
            it.execSQL("CREATE TABLE accounts ($columns)")
            it.execSQL("INSERT INTO accounts VALUES ($row)")
            // Sets the user version to 1, so the app's open treats the file as a version 1
            // database and takes the migration path.
            it.version = 1
        }
    }

    private companion object {
        /**
         * Must match the file name the app's database uses, or these helpers would act on some
         * other file.
         */
        const val DB = "td_authenticator.db"
        const val SECRET = "JBFHX9CSUMMI2IFV"
        const val SECRET2 = "GEZDGNBVGY3TQOJQ"
        /**
         * Two Base64 runs joined by a colon, the shape of an encrypted secret; the Base32 secrets
         * above contain no colon, so they never match.
         */
        val ENCRYPTED = Regex("[A-Za-z0-9+/]+=*:[A-Za-z0-9+/]+=*")
    }
}
