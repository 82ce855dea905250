package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.IncomingTransferEvent

/**
 * Journal des transferts entrants lus dans les SMS.
 */
interface IncomingTransferEventRepository {
    /** true seulement si la référence SMS était inconnue. */
    suspend fun insert(event: IncomingTransferEvent): Boolean
}
