package com.galriren.momoassistant.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * Un rapport PDF de transactions généré.
 */
data class TransactionReport(
    val id: Long = 0,
    val fileName: String,
    val filterLabel: String,
    val transactionCount: Int,
    val createdAt: Long = System.currentTimeMillis(),
)

/**
 * Registre des rapports exportés.
 */
interface TransactionReportRepository {
    suspend fun insert(report: TransactionReport): Long
    /** Du plus récent au plus ancien. */
    fun getAll(): Flow<List<TransactionReport>>
}
