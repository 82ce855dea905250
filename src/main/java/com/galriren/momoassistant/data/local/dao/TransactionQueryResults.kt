package com.galriren.momoassistant.data.local.dao

import androidx.room.ColumnInfo

/** Ligne de suggestRecipients ; le nom vient de la colonne receiverName. */
data class RecipientSuggestion(
    val phoneNumber: String,
    @ColumnInfo(name = "receiverName") val contactName: String,
    val frequency: Int,
    val lastUsedAt: Long,
    val successCount: Int = 0,
    val pendingCount: Int = 0,
    val failureCount: Int = 0,
)

/** Statistiques d'usage d'un numéro (getAllRecipientStats). */
data class RecipientStats(
    val phoneNumber: String,
    val receiverName: String?,
    val lastUsedAt: Long,
    val frequency: Int,
    val successCount: Int,
    val pendingCount: Int,
    val failureCount: Int,
)

/** Totaux d'une période ; jamais nuls grâce à COALESCE. */
data class TransactionSummary(
    val totalCashIn: Long,
    val totalCashOut: Long,
    val totalCashback: Long,
    val totalRevenue: Long,
)
