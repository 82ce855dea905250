package com.galriren.momoassistant.domain.model.ussd

import com.galriren.momoassistant.domain.model.TransactionType

/** Script ordonné d'étapes USSD pour un type d'opération. */
data class UssdFlow(
    val transactionType: TransactionType,
    val steps: List<UssdFlowStep>
)
