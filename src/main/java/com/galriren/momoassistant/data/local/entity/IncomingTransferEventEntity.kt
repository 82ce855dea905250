package com.galriren.momoassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * L'index unique sur smsReference fait ignorer un second enregistrement du même SMS.
 */
@Entity(
    tableName = "incoming_transfer_events",
    indices = [Index(value = ["smsReference"], unique = true)]
)
data class IncomingTransferEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amount: Double,
    val currencyLabel: String,
    val senderName: String,
    val senderPhone: String?,
    val balanceAfter: Double?,
    val smsReference: String,
    val smsTimestampMillis: Long,
)
