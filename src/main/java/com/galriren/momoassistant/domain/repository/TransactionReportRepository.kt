package com.galriren.momoassistant.domain.repository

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
}
