package com.galriren.momoassistant.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une ligne du journal des transactions. Les enums sont stockés par leur nom ; le message
 * opérateur et le nom du destinataire portent les noms de colonnes lus par TransactionDao.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contactId: Long?,
    val phoneNumber: String,
    @ColumnInfo(name = "receiverName") val contactName: String,
    val country: String,
    val operator: String,
    val transactionType: String,
    val airtimePackageType: String?,
    val externalSubtype: String?,
    val amount: Double,
    val fee: Double?,
    val commission: Double?,
    val isCommissionPaid: Boolean,
    val reference: String,
    val transactionCode: String?,
    val ussdCode: String,
    val simSlot: String,
    val status: String,
    val createdAt: Long,
    @ColumnInfo(name = "providerMessage") val resultMessage: String?,
    val origin: String,
    val ussdSessionId: String?,
    val verificationMethod: String?,
    val userId: Long?,
    val organizationId: Long?,
    val nodeId: String?,
    val beneficiaryId: String?,
    val expectedRecipientDisplayName: String?,
    val observedRecipientName: String?,
    val networkProfileId: Long?,
    val transactionUid: String,
)
