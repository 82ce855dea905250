package com.galriren.momoassistant.domain.model

/** Transfert entrant lu dans un SMS opérateur ; dédupliqué par [smsReference]. */
data class IncomingTransferEvent(
    val id: Long = 0,
    val amount: Double,
    val currencyLabel: String,
    val senderName: String,
    val senderPhone: String?,
    val balanceAfter: Double?,
    val smsReference: String,
    val smsTimestampMillis: Long
)
