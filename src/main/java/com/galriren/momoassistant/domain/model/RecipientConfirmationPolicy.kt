package com.galriren.momoassistant.domain.model

/** Faut-il faire confirmer par l'agent le nom du bénéficiaire affiché par l'opérateur avant le PIN ? */
enum class RecipientConfirmationPolicy {
    /** Aucune étape bénéficiaire : pas de confirmation. */
    NONE,
    /** Confirmation seulement si un nom a été lu sur l'écran opérateur. */
    IF_NAME_DETECTED,
    /** Confirmation demandée même sans nom lu. */
    ALWAYS
}

/** Politique de confirmation du bénéficiaire selon le type d'opération. */
fun recipientConfirmationPolicy(type: TransactionType): RecipientConfirmationPolicy = when (type) {
    TransactionType.CASH_IN,
    TransactionType.MONEY_TRANSFER,
    TransactionType.AGENT_PAYMENT,
    TransactionType.MERCHANT_PAYMENT -> RecipientConfirmationPolicy.ALWAYS
    TransactionType.CASH_OUT,
    TransactionType.AIRTIME_TRANSFER -> RecipientConfirmationPolicy.IF_NAME_DETECTED
    TransactionType.BALANCE_CHECK,
    TransactionType.COMMISSION_CHECK,
    TransactionType.INCOMING_TRANSFER,
    TransactionType.EXTERNAL_TRANSACTION -> RecipientConfirmationPolicy.NONE
}
