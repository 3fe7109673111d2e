package com.td.authenticator.data.repository

import android.util.Log
import com.td.authenticator.data.local.dao.AccountDao
import com.td.authenticator.data.local.entity.toDomain
import com.td.authenticator.data.local.entity.toEntity
import com.td.authenticator.domain.model.Account
import com.td.authenticator.security.DataEncryption
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AccountRepository @Inject constructor(
    private val accountDao: AccountDao,
    private val dataEncryption: DataEncryption
) {

    companion object {
        private const val TAG = "AccountRepository"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope is never cancelled
     * and lives as long as this singleton.
     */
    private val migrationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Migrate any existing plaintext secrets to encrypted format
        migrationScope.launch {
            // This runs alongside reads. Until it finishes, rows may still hold plaintext, which
            // decryptSecret passes through.
            migrateSecrets()
        }
    }

    /**
     * Check if a stored secret is already encrypted (contains ':' separator).
     */
    private fun isEncrypted(secret: String): Boolean {
        // Exactly one ':' with text on both sides counts as encrypted. For example, "a:b" passes,
        // while "a:", "a: " and "a:b:c" fail and would be encrypted again.
        return secret.contains(":") && secret.split(":").let { parts ->
            parts.size == 2 && parts.all { it.isNotBlank() }
        }
    }

    /**
     * Encrypt a secret for storage in the database.
     */
    private fun encryptSecret(plaintext: String): String {
        return dataEncryption.encryptToBase64(plaintext)
    }

    /**
     * Decrypt a secret read from the database.
     * A value not in the encrypted form is still plaintext (migration scenario) and is returned
     * as it is; an encrypted value that fails to decrypt throws.
     */
    internal fun decryptSecret(stored: String): String {
        return try {
            dataEncryption.decryptFromBase64(stored)
        } catch (e: Exception) {
            // Ciphertext is never handed on as the secret.
            if (isEncrypted(stored)) throw e
            // The secret is still plaintext (pre-migration)
            Log.w(TAG, "Secret decryption failed, falling back to plaintext (legacy data)")
            stored
        }
    }

    /**
     * Migrate any plaintext secrets in the database to encrypted format.
     * This runs once on startup and is idempotent — already-encrypted secrets are skipped.
     */
    private suspend fun migrateSecrets() {
        try {
            val allEntities = accountDao.getAllAccountsOnce()
            var migratedCount = 0
            for (entity in allEntities) {
                if (!isEncrypted(entity.secret)) {
                    // Each row is caught on its own, so one failure does not stop the rest. A row
                    // that fails stays plaintext and is tried again on the next startup.
                    try {
                        val encrypted = encryptSecret(entity.secret)
                        // Only the secret is written, so a concurrent rename or reorder stays.
                        accountDao.updateSecret(entity.id, encrypted)
                        migratedCount++
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to migrate secret for account ${entity.id}", e)
                    }
                }
            }
            if (migratedCount > 0) {
                Log.i(TAG, "Migrated $migratedCount account secret(s) to encrypted format")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Secret migration failed", e)
        }
    }

    fun getAllAccounts(): Flow<List<Account>> {
        // Every emission decrypts every secret again, including when unrelated rows change.
        return accountDao.getAllAccounts().map { entities ->
            entities.map { entity ->
                entity.toDomain().let { account ->
                    // Decrypt the secret transparently
                    account.copy(secret = decryptSecret(entity.secret))
                }
            }
        }
    }

    suspend fun getAccountById(id: String): Account? {
        return accountDao.getAccountById(id)?.let { entity ->
            entity.toDomain().copy(secret = decryptSecret(entity.secret))
        }
    }

    suspend fun insertAccount(account: Account): Long {
        // Encrypt the secret before persisting
        val entity = account.toEntity().copy(secret = encryptSecret(account.secret))
        return accountDao.insertAccount(entity)
    }

    suspend fun updateAccount(account: Account) {
        // Encrypt the secret before persisting
        val entity = account.toEntity().copy(secret = encryptSecret(account.secret))
        accountDao.updateAccount(entity)
    }

    suspend fun deleteAccount(account: Account) {
        // Only the id is used, so stale copies of an account still delete the row.
        accountDao.deleteAccountById(account.id)
    }

    suspend fun deleteAccountById(id: String) {
        accountDao.deleteAccountById(id)
    }

    suspend fun deleteAllAccounts() {
        accountDao.deleteAllAccounts()
    }

    /**
     * Persist the manual order of accounts given by [orderedIds].
     * Runs inside [NonCancellable] so a caller being cancelled mid-save cannot
     * interrupt the reorder.
     */
    suspend fun updateAccountOrders(orderedIds: List<String>) = withContext(
        NonCancellable + Dispatchers.IO
    ) {
        accountDao.updateAccountOrders(orderedIds)
    }

    fun getAccountCount(): Flow<Int> {
        return accountDao.getAccountCount()
    }

    suspend fun importAccounts(accounts: List<Account>) {
        // Inserts run one by one with no shared transaction. If one throws, earlier accounts stay
        // stored and later ones are skipped.
        accounts.forEach { account ->
            // Encrypt imported secrets before persisting
            val entity = account.toEntity().copy(secret = encryptSecret(account.secret))
            accountDao.insertAccount(entity)
        }
    }
}
