package com.galriren.momoassistant.domain.model

import com.galriren.momoassistant.domain.model.sms.ExternalSubtype

/**
 * Une ligne de l'historique unifié : opération USSD in-app, opération détectée par SMS
 * ou job runtime. Les champs suivent [com.galriren.momoassistant.data.local.mapper.toDomain].
 */
data class Transaction(
    val id: Long = 0,
    val contactId: Long? = null,
    val phoneNumber: String = "",
    val contactName: String = "",
    val country: Country,
    val operator: Operator,
    val transactionType: TransactionType,
    val airtimePackageType: AirtimePackageType? = null,
    val externalSubtype: ExternalSubtype? = null,
    val amount: Double,
    val fee: Double? = null,
    val commission: Double? = null,
    val isCommissionPaid: Boolean = false,
    val reference: String = "",
    val transactionCode: String? = null,
    val ussdCode: String = "",
    val simSlot: SimSlot = SimSlot.SIM_1,
    val status: TransactionStatus = TransactionStatus.PENDING,
    val createdAt: Long = System.currentTimeMillis(),
    val resultMessage: String? = null,
    val origin: TransactionOrigin = TransactionOrigin.USSD_ENGINE,
    val ussdSessionId: String? = null,
    val verificationMethod: VerificationMethod? = null,
    val userId: Long? = null,
    val organizationId: Long? = null,
    val nodeId: String? = null,
    val beneficiaryId: String? = null,
    val expectedRecipientDisplayName: String? = null,
    val observedRecipientName: String? = null,
    val networkProfileId: Long? = null,
    val transactionUid: String = "",
    /** Code runtime de l'appareil au moment de l'exécution ; non persisté. */
    val deviceCode: String? = null
)
