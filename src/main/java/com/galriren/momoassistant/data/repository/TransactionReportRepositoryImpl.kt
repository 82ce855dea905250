package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.TransactionReportDao
import com.galriren.momoassistant.data.local.mapper.toEntity
import com.galriren.momoassistant.domain.repository.TransactionReport
import com.galriren.momoassistant.domain.repository.TransactionReportRepository

class TransactionReportRepositoryImpl(private val dao: TransactionReportDao) : TransactionReportRepository {

    override suspend fun insert(report: TransactionReport): Long = dao.insert(report.toEntity())
}
