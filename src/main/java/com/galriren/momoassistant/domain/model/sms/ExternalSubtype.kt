package com.galriren.momoassistant.domain.model.sms

import com.galriren.momoassistant.domain.model.TransactionType

/** Nature d'une opération faite hors de l'application, lue dans un SMS ; stockée par nom. */
enum class ExternalSubtype {
    CASH_IN,
    CASH_OUT,
    TRANSFER_SENT,
    AIRTIME,
    MERCHANT_PAYMENT,
    AGENT_PAYMENT,
    CASHBACK,
    REVERSAL
}

/** Type in-app qui aurait produit cette opération, ou null s'il n'en existe pas. */
fun ExternalSubtype.toTransactionType(): TransactionType? = when (this) {
    ExternalSubtype.CASH_IN -> TransactionType.CASH_IN
    ExternalSubtype.CASH_OUT -> TransactionType.CASH_OUT
    ExternalSubtype.TRANSFER_SENT -> TransactionType.MONEY_TRANSFER
    ExternalSubtype.AIRTIME -> TransactionType.AIRTIME_TRANSFER
    ExternalSubtype.MERCHANT_PAYMENT -> TransactionType.MERCHANT_PAYMENT
    ExternalSubtype.AGENT_PAYMENT -> TransactionType.AGENT_PAYMENT
    ExternalSubtype.CASHBACK, ExternalSubtype.REVERSAL -> null
}
