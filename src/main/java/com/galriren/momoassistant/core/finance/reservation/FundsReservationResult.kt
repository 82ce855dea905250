package com.galriren.momoassistant.core.finance.reservation

/** Issue de [FundsReservationService.canReserve]. */
sealed class FundsReservationResult {
    data class Reserved(val reservation: FundsReservation) : FundsReservationResult()
    data class InsufficientFunds(val available: Double, val requested: Double) : FundsReservationResult()
    /** Aucun solde vérifié connu pour la SIM. */
    object BalanceUnknown : FundsReservationResult()
}
