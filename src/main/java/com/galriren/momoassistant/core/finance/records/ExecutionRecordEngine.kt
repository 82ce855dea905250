package com.galriren.momoassistant.core.finance.records

import com.galriren.momoassistant.data.local.dao.ExecutionRecordDao
import com.galriren.momoassistant.data.local.entity.ExecutionRecordEntity

/**
 * Registre des enregistrements d'exécution. Une réservation reste active tant que sa référence
 * n'a ni EXECUTION ni RELEASE : les fonds retenus se calculent d'ici, pas de la table des
 * réservations.
 */
class ExecutionRecordEngine(
    private val executionRecordDao: ExecutionRecordDao
) {
    suspend fun record(record: ExecutionRecord) {
        executionRecordDao.insert(
            ExecutionRecordEntity(
                id = record.id,
                simId = record.simId,
                type = record.type.name,
                amount = record.amount,
                reference = record.reference,
                timestamp = record.timestamp
            )
        )
    }

    suspend fun activeReservations(simId: String): List<ExecutionRecord> =
        executionRecordDao.getActiveReservations(simId).map {
            ExecutionRecord(
                id = it.id,
                simId = it.simId,
                type = ExecutionRecordType.valueOf(it.type),
                amount = it.amount,
                reference = it.reference,
                timestamp = it.timestamp
            )
        }
}
