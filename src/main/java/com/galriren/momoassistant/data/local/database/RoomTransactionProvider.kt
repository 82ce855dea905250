package com.galriren.momoassistant.data.local.database

import androidx.room.withTransaction
import com.galriren.momoassistant.domain.repository.TransactionProvider

/**
 * Exécute le bloc dans une transaction Room : une exception annule toutes ses écritures.
 */
class RoomTransactionProvider(private val database: AppDatabase) : TransactionProvider {
    override suspend fun <R> runInTransaction(block: suspend () -> R): R = database.withTransaction { block() }
}
