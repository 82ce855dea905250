package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.IncomingTransferEventDao
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.model.IncomingTransferEvent
import com.galriren.momoassistant.domain.repository.IncomingTransferEventRepository

class IncomingTransferEventRepositoryImpl(private val dao: IncomingTransferEventDao) : IncomingTransferEventRepository {

    /** L'insertion est ignorée (-1) quand la référence SMS existe déjà. */
    override suspend fun insert(event: IncomingTransferEvent): Boolean = dao.insert(event.toEntity()) != -1L
}
