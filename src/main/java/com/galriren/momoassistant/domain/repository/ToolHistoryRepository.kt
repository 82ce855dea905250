package com.galriren.momoassistant.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * Un calcul fait avec les outils agent ; [amount] peut pré-remplir une transaction.
 */
data class ToolHistoryEntry(
    val id: Long = 0,
    val toolName: String,
    val input: String,
    val result: String,
    val amount: Double? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

/**
 * Historique des outils agent.
 */
interface ToolHistoryRepository {
    /** Du plus récent au plus ancien. */
    fun getAll(): Flow<List<ToolHistoryEntry>>
    suspend fun save(entry: ToolHistoryEntry): Long
    suspend fun clear()
}
