package com.td.authenticator.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.td.authenticator.data.local.entity.AccountEntity
import kotlinx.coroutines.flow.Flow

/**
 * Accounts are listed in the user's manual order; rows with the same `order` fall back to
 * creation time. `order` is an SQL keyword, so it is always quoted.
 */
@Dao
abstract class AccountDao {

    @Query("SELECT * FROM accounts ORDER BY `order` ASC, createdAt ASC")
    abstract fun getAllAccounts(): Flow<List<AccountEntity>>

    @Query("SELECT * FROM accounts ORDER BY `order` ASC, createdAt ASC")
    abstract suspend fun getAllAccountsOnce(): List<AccountEntity>

    @Query("SELECT * FROM accounts WHERE id = :id")
    abstract suspend fun getAccountById(id: String): AccountEntity?

    /** Returns the SQLite row id of the inserted row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAccount(account: AccountEntity): Long

    @Update
    abstract suspend fun updateAccount(account: AccountEntity)

    @Query("UPDATE accounts SET secret = :secret WHERE id = :id")
    abstract suspend fun updateSecret(id: String, secret: String)

    @Query("DELETE FROM accounts WHERE id = :id")
    abstract suspend fun deleteAccountById(id: String)

    @Query("DELETE FROM accounts")
    abstract suspend fun deleteAllAccounts()

    @Query("UPDATE accounts SET `order` = :order WHERE id = :id")
    abstract suspend fun updateAccountOrder(id: String, order: Int)

    /**
     * Gives each id its position in [orderedIds] as `order`, all in one transaction.
     */
    @Transaction
    open suspend fun updateAccountOrders(orderedIds: List<String>) {
        orderedIds.forEachIndexed { index, id ->
            updateAccountOrder(id, index)
        }
    }

    @Query("SELECT COUNT(*) FROM accounts")
    abstract fun getAccountCount(): Flow<Int>
}
