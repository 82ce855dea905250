/*
 * Closed set of wallet inputs that WalletStateManager.recordEvent turns into sync triggers; being
 * sealed lets that when be exhaustive. Only SmsReceived allows a null simId.
 */
package com.galriren.momoassistant.core.finance.balance

sealed interface FinancialEvent {
    data class UssdCompleted(
        val simId: String,
        val amount: Double,
        val reference: String
    ) : FinancialEvent

    data class SmsReceived(
        val simId: String?,
        val balance: Double,
        val atMillis: Long
    ) : FinancialEvent

    data class ManualCheck(
        val simId: String,
        val balance: Double,
        val atMillis: Long
    ) : FinancialEvent

    data class ReservationReleased(
        val reference: String
    ) : FinancialEvent
}
