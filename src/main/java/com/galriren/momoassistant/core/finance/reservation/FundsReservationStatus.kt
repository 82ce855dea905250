package com.galriren.momoassistant.core.finance.reservation

/** État d'une réservation, stocké par nom. */
enum class FundsReservationStatus {
    ACTIVE,
    EXECUTED,
    RELEASED,
    EXPIRED
}
