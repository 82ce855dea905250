/*
 * Room access for the transactions table: newest-first lists filtered by type, status or contact,
 * the latest successful balance and commission replies, per-period totals and per-number recipient
 * statistics. Type and status are plain strings, so each filter matches only the exact spellings
 * stored in the rows. Every Flow query re-emits after any insert, update or deleteAll on the
 * table.
 */
package com.galriren.momoassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galriren.momoassistant.data.local.entity.TransactionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Query("SELECT * FROM transactions ORDER BY createdAt DESC")
    fun getAll(): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions ORDER BY createdAt DESC LIMIT :limit")
    fun getRecent(limit: Int): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE transactionType = :type ORDER BY createdAt DESC")
    fun getByType(type: String): Flow<List<TransactionEntity>>

    /**
     * Matches status exactly, case included, while getSummary and the success counts upper-case it
     * first.
     */
    @Query("SELECT * FROM transactions WHERE status = :status ORDER BY createdAt DESC")
    fun getByStatus(status: String): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE contactId = :contactId ORDER BY createdAt DESC")
    fun getByContact(contactId: Long): Flow<List<TransactionEntity>>

    /**
     * Emits null until a successful balance check with a non-empty provider reply exists. After
     * that it emits the newest such row.
     */
    @Query(
        """
        SELECT * FROM transactions
        WHERE transactionType = 'BALANCE_CHECK'
              AND status = 'SUCCESS'
              AND providerMessage IS NOT NULL
              AND providerMessage != ''
        ORDER BY createdAt DESC
        LIMIT 1
        """
    )
    fun getLatestBalanceCheck(): Flow<TransactionEntity?>

    /**
     * Same rule as getLatestBalanceCheck, applied to commission checks.
     */
    @Query(
        """
        SELECT * FROM transactions
        WHERE transactionType = 'COMMISSION_CHECK'
              AND status = 'SUCCESS'
              AND providerMessage IS NOT NULL
              AND providerMessage != ''
        ORDER BY createdAt DESC
        LIMIT 1
        """
    )
    fun getLatestCommissionCheck(): Flow<TransactionEntity?>

    /**
     * Sums rows with createdAt in [start, end], inclusive at both ends, whose status upper-cases
     * to one of the three success values. A null status becomes empty and is dropped. CASHBACK and
     * REVERSAL count in totalCashOut and again in their own columns. Amounts are cast to whole
     * numbers. Example: CASH_IN 500, CASHBACK 20 and REVERSAL 30 give 500, 50, 20 and 30. COALESCE
     * turns an empty range into zeros, not nulls.
     */
    @Query(
        """
        SELECT
            COALESCE(SUM(CASE WHEN transactionType IN ('CASH_IN', 'INCOMING_TRANSFER') THEN CAST(amount AS INTEGER) ELSE 0 END), 0) AS totalCashIn,
            COALESCE(SUM(CASE WHEN transactionType IN ('CASH_OUT', 'MONEY_TRANSFER', 'CASHBACK', 'REVERSAL') THEN CAST(amount AS INTEGER) ELSE 0 END), 0) AS totalCashOut,
            COALESCE(SUM(CASE WHEN transactionType = 'CASHBACK' THEN CAST(amount AS INTEGER) ELSE 0 END), 0) AS totalCashback,
            COALESCE(SUM(CASE WHEN transactionType = 'REVERSAL' THEN CAST(amount AS INTEGER) ELSE 0 END), 0) AS totalRevenue
        FROM transactions
        WHERE createdAt BETWEEN :start AND :end
              AND transactionType NOT IN ('BALANCE_CHECK', 'COMMISSION_CHECK')
              AND UPPER(COALESCE(status, '')) IN ('SUCCESS', 'SUCCESS_PENDING_CONFIRMATION', 'COMPLETED')
        """
    )
    /**
     * Room fills TransactionSummary by these column aliases, so renaming an alias means renaming
     * the matching field.
     */
    fun getSummary(start: Long, end: Long): Flow<TransactionSummary>

    /**
     * Groups rows by phone number starting with prefix. LIKE ignores ASCII case, treats % or _ in
     * prefix as wildcards, and an empty prefix matches every number. receiverName is the greatest
     * name in text order, not the latest. Only successCount upper-cases status. The newest number
     * comes first, and ties go to the higher row count.
     */
    @Query(
        """
        SELECT
            phoneNumber AS phoneNumber,
            MAX(receiverName) AS receiverName,
            MAX(createdAt) AS lastUsedAt,
            COUNT(*) AS frequency,
            SUM(CASE WHEN UPPER(COALESCE(status, '')) IN ('SUCCESS', 'SUCCESS_PENDING_CONFIRMATION', 'COMPLETED') THEN 1 ELSE 0 END) AS successCount,
            SUM(CASE WHEN status = 'PENDING' THEN 1 ELSE 0 END) AS pendingCount,
            SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failureCount
        FROM transactions
        WHERE phoneNumber IS NOT NULL
              AND phoneNumber != ''
              AND phoneNumber LIKE :prefix || '%'
              AND transactionType IN ('CASH_IN', 'MONEY_TRANSFER', 'INCOMING_TRANSFER')
        GROUP BY phoneNumber
        ORDER BY lastUsedAt DESC, frequency DESC
        LIMIT :limit
        """
    )
    suspend fun suggestRecipients(prefix: String, limit: Int): List<RecipientSuggestion>

    /**
     * Same per-number statistics as suggestRecipients, covering every number with no prefix filter
     * and no limit.
     */
    @Query(
        """
        SELECT
            phoneNumber AS phoneNumber,
            MAX(receiverName) AS receiverName,
            MAX(createdAt) AS lastUsedAt,
            COUNT(*) AS frequency,
            SUM(CASE WHEN UPPER(COALESCE(status, '')) IN ('SUCCESS', 'SUCCESS_PENDING_CONFIRMATION', 'COMPLETED') THEN 1 ELSE 0 END) AS successCount,
            SUM(CASE WHEN status = 'PENDING' THEN 1 ELSE 0 END) AS pendingCount,
            SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failureCount
        FROM transactions
        WHERE phoneNumber IS NOT NULL
              AND phoneNumber != ''
              AND transactionType IN ('CASH_IN', 'MONEY_TRANSFER', 'INCOMING_TRANSFER')
        GROUP BY phoneNumber
        ORDER BY lastUsedAt DESC, frequency DESC
        """
    )
    suspend fun getAllRecipientStats(): List<RecipientStats>

    /**
     * Counts every transaction type for the number. A tie on count goes to the type used most
     * recently. A number with no rows yields 'CASH_IN', so the result is never null.
     */
    @Query(
        """
        SELECT COALESCE((
            SELECT transactionType
            FROM transactions
            WHERE phoneNumber = :phoneNumber
            GROUP BY transactionType
            ORDER BY COUNT(*) DESC, MAX(createdAt) DESC
            LIMIT 1
        ), 'CASH_IN')
        """
    )
    suspend fun getMostFrequentTypeForPhone(phoneNumber: String): String

    /**
     * A key conflict throws instead of overwriting. On success it returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: TransactionEntity): Long

    /**
     * Matches the row by primary key. If no row has that key, nothing changes and no error is
     * raised.
     */
    @Update
    suspend fun update(entity: TransactionEntity)

    /**
     * Empties the table, so each observed query above then emits an empty list or null.
     */
    @Query("DELETE FROM transactions")
    suspend fun deleteAll()
}
