package com.galriren.momoassistant.domain.model.sms

import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType

/** Un SMS opérateur compris par le moteur de parsing SMS. */
data class ParsedSms(
    val transactionType: TransactionType? = null,
    val externalSubtype: ExternalSubtype? = null,
    val amount: Double? = null,
    val balance: Double? = null,
    val currency: String? = null,
    val sender: String? = null,
    val senderPhone: String? = null,
    val receiver: String? = null,
    val receiverPhone: String? = null,
    val reference: String? = null,
    val appReference: String? = null,
    val receivedAt: Long,
    val detectedOperator: Operator? = null,
    /** Abonnement (SIM) qui a reçu le SMS, si le téléphone le donne. */
    val subscriptionId: Int? = null
)
