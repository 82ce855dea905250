package com.galriren.momoassistant.runtime.v2

/** Champs du payload JSON d'un job, lus par [JobExecutionContextResolver.resolve]. */
internal data class RawJobPayload(
    val type: String,
    val providerCode: String?,
    val phoneNumber: String?,
    val amount: Double,
    val transactionId: String?,
    val beneficiaryId: String?,
    val beneficiaryDisplayName: String?,
)
