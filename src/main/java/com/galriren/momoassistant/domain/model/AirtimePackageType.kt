package com.galriren.momoassistant.domain.model

/** Type de forfait airtime (Celtiis / MTN Bénin) : choisit le code court et les montants permis. */
enum class AirtimePackageType {
    VOICE_ONLY,
    VOICE_AND_DATA,
    DATA_ONLY,
    CREDIT_ONLY
}
