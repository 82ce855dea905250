package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.data.local.dao.RecipientStats
import com.galriren.momoassistant.data.local.dao.RecipientSuggestion
import com.galriren.momoassistant.data.local.dao.TransactionSummary
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for Transaction operations.
 */
interface TransactionRepository {
    /**
     * Insert a new transaction.
     */
    suspend fun insert(transaction: Transaction): Long
    
    /**
     * Update an existing transaction.
     */
    suspend fun update(transaction: Transaction)
    
    /**
     * Get all transactions as a Flow.
     */
    fun getAll(): Flow<List<Transaction>>
    
    /**
     * Get recent transactions with a limit.
     */
    fun getRecent(limit: Int): Flow<List<Transaction>>
    
    /**
     * Get transactions by status.
     */
    fun getByStatus(status: TransactionStatus): Flow<List<Transaction>>
    
    /**
     * Get transaction by ID.
     */
    suspend fun getById(id: Long): Transaction?

    /**
     * Get transactions linked to a contact.
     */
    fun getByContact(contactId: Long): Flow<List<Transaction>>

    /**
     * Delete all transactions.
     */
    suspend fun deleteAll()

    /**
     * Get all recipient stats for ranking.
     */
    suspend fun getAllRecipientStats(): List<RecipientStats>

    /**
     * Get recipient suggestions by prefix.
     */
    suspend fun suggestRecipients(prefix: String, limit: Int = 5): List<RecipientSuggestion>

    /**
     * Get the most frequent transaction type for a phone.
     */
    suspend fun getMostFrequentTypeForPhone(phoneNumber: String): TransactionType?

    /**
     * Get today's transaction summary.
     */
    fun getTodaySummary(): Flow<TransactionSummary>

    /**
     * Get the latest balance check transaction.
     */
    fun getLatestBalanceCheck(): Flow<Transaction?>

    /**
     * Get the latest commission check transaction.
     */
    fun getLatestCommissionCheck(): Flow<Transaction?>

    /**
     * Get transactions by type.
     */
    fun getByType(type: TransactionType): Flow<List<Transaction>>
}
