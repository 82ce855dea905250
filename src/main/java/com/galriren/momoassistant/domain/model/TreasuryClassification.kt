package com.galriren.momoassistant.domain.model

import com.galriren.momoassistant.domain.model.sms.ExternalSubtype
import com.galriren.momoassistant.domain.model.sms.toTransactionType

/** Sens de l'argent pour les totaux de l'agent. */
enum class TreasuryClassification {
    INCOME,
    EXPENSE,
    NEUTRAL
}

/**
 * Entrées : dépôts (CASH_IN), transferts reçus, cashback ; sorties : retraits, envois,
 * airtime et paiements ; les consultations sont neutres. Une opération externe suit son sous-type.
 */
fun classifyTreasury(type: TransactionType, externalSubtype: ExternalSubtype?): TreasuryClassification =
    when (type) {
        TransactionType.CASH_IN,
        TransactionType.INCOMING_TRANSFER -> TreasuryClassification.INCOME
        TransactionType.CASH_OUT,
        TransactionType.MONEY_TRANSFER,
        TransactionType.AIRTIME_TRANSFER,
        TransactionType.AGENT_PAYMENT,
        TransactionType.MERCHANT_PAYMENT -> TreasuryClassification.EXPENSE
        TransactionType.BALANCE_CHECK,
        TransactionType.COMMISSION_CHECK -> TreasuryClassification.NEUTRAL
        TransactionType.EXTERNAL_TRANSACTION -> when (externalSubtype) {
            null, ExternalSubtype.REVERSAL -> TreasuryClassification.NEUTRAL
            ExternalSubtype.CASHBACK -> TreasuryClassification.INCOME
            else -> externalSubtype.toTransactionType()
                ?.let { classifyTreasury(it, null) }
                ?: TreasuryClassification.NEUTRAL
        }
    }
