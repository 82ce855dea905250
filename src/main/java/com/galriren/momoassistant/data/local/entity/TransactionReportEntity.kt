package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une ligne par rapport PDF exporté.
 */
@Entity(tableName = "transaction_reports")
data class TransactionReportEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fileName: String,
    val filterLabel: String,
    val transactionCount: Int,
    val createdAt: Long,
)
