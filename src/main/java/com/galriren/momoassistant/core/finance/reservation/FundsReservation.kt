package com.galriren.momoassistant.core.finance.reservation

/** Fonds retenus sur une SIM pour une opération en cours. */
data class FundsReservation(
    val id: Long = 0,
    val reference: String,
    val simId: String,
    val amount: Double,
    val status: FundsReservationStatus,
    val createdAtMillis: Long,
    val transactionId: Long? = null,
    val updatedAtMillis: Long? = null
)
