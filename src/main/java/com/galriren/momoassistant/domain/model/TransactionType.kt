package com.galriren.momoassistant.domain.model

/** Nature de l'opération : choisit le flow USSD et les champs du formulaire. */
enum class TransactionType {
    CASH_IN,
    CASH_OUT,
    MONEY_TRANSFER,
    AIRTIME_TRANSFER,
    AGENT_PAYMENT,
    MERCHANT_PAYMENT,
    BALANCE_CHECK,
    COMMISSION_CHECK,
    INCOMING_TRANSFER,
    EXTERNAL_TRANSACTION
}
