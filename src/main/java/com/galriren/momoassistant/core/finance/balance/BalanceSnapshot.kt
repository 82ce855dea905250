package com.galriren.momoassistant.core.finance.balance

/** Origine d'une lecture de solde. */
enum class BalanceSource {
    /** Solde lu dans un SMS opérateur. */
    SMS,
    /** Solde lu dans le texte final d'une opération USSD ou d'une consultation. */
    USSD
}

/** Une lecture vérifiée du solde d'une SIM ; une lecture plus récente remplace la précédente. */
data class BalanceSnapshot(
    val simId: String?,
    val subscriptionId: Int?,
    val balance: Double,
    val verifiedAtMillis: Long,
    val source: BalanceSource
)
