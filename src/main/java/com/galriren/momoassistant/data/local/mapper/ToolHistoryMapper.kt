package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.ToolHistoryEntity
import com.galriren.momoassistant.data.local.entity.TransactionReportEntity
import com.galriren.momoassistant.domain.repository.ToolHistoryEntry
import com.galriren.momoassistant.domain.repository.TransactionReport

fun ToolHistoryEntity.toDomain(): ToolHistoryEntry =
    ToolHistoryEntry(id = id, toolName = toolName, input = input, result = result, amount = amount, createdAt = createdAt)

fun ToolHistoryEntry.toEntity(): ToolHistoryEntity =
    ToolHistoryEntity(id = id, toolName = toolName, input = input, result = result, amount = amount, createdAt = createdAt)

fun TransactionReport.toEntity(): TransactionReportEntity =
    TransactionReportEntity(id = id, fileName = fileName, filterLabel = filterLabel, transactionCount = transactionCount, createdAt = createdAt)
