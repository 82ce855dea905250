package com.galriren.momoassistant.runtime.v2

import com.galriren.momoassistant.data.local.dao.ProcessedExecutionJobDao
import com.galriren.momoassistant.data.local.entity.ProcessedExecutionJobEntity

/** Déduplication persistante : un job redélivré (drain au reconnect, redémarrage) n'est jamais rejoué. */
interface ProcessedExecutionJobStore {
    suspend fun isProcessed(jobId: String): Boolean
    suspend fun markProcessed(jobId: String)
}

/** Implémentation Room de [ProcessedExecutionJobStore]. */
class RoomProcessedExecutionJobStore(
    private val dao: ProcessedExecutionJobDao,
) : ProcessedExecutionJobStore {

    override suspend fun isProcessed(jobId: String): Boolean = dao.exists(jobId)

    override suspend fun markProcessed(jobId: String) {
        dao.insert(ProcessedExecutionJobEntity(jobId = jobId, processedAt = System.currentTimeMillis()))
    }
}
