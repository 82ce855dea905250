package com.galriren.momoassistant.domain.model

/**
 * Capacités réelles d'un pays opéré.
 *
 * Domaine PUR : aucune dépendance Android, aucune I/O.
 */
data class CountryCapability(
    val country: Country,

    // Opérations MVP d'un pays opéré (transfert, paiement, retrait, solde, airtime).
    val supportsTransfer: Boolean,
    val supportsMerchantPayment: Boolean,
    val supportsCashOut: Boolean,
    val supportsBalance: Boolean,
    val supportsAirtime: Boolean,

    // Capacités complémentaires, désactivées par défaut.
    val supportsCashIn: Boolean = false,
    val supportsCommissionCheck: Boolean = false,
    val supportsReference: Boolean = false,

    // Longueur max supportée du numéro de téléphone du service.
    val maxPhoneLength: Int,

    // PIN de marchand exigé ou non ; `false` par défaut.
    val requiresMerchantPin: Boolean = false,

    // Devises du pays (GHS au Ghana, XOF dans la zone UEMOA).
    val supportedCurrencies: Set<String>,

    // Seuils de montant du pays ; borne haute complètement ouverte par défaut.
    val minTransferAmount: Double = 0.0,
    val maxTransferAmount: Double = Double.MAX_VALUE
) {
    /** Vrai si ce pays prend en charge [type]. */
    fun supportsTransactionType(type: TransactionType): Boolean = when (type) {
        // This when is used as an expression with no else, so it must name every TransactionType.
        // A new type will not compile until it gets a branch here.
        TransactionType.MONEY_TRANSFER -> supportsTransfer
        TransactionType.MERCHANT_PAYMENT -> supportsMerchantPayment
        TransactionType.CASH_OUT -> supportsCashOut
        TransactionType.BALANCE_CHECK -> supportsBalance
        TransactionType.AIRTIME_TRANSFER -> supportsAirtime
        // CASH_IN and COMMISSION_CHECK read flags that default to false, so they are refused
        // unless a country's fiche sets them explicitly.
        TransactionType.CASH_IN -> supportsCashIn
        TransactionType.COMMISSION_CHECK -> supportsCommissionCheck
        // Paiement d'agent : suit la capacité de transfert.
        TransactionType.AGENT_PAYMENT -> supportsTransfer
        // Toujours acceptés.
        TransactionType.INCOMING_TRANSFER,
        TransactionType.EXTERNAL_TRANSACTION -> true
    }
}
