package com.galriren.momoassistant.domain.model

/** Origine d'une preuve de rapprochement. */
enum class ReconciliationSource {
    SMS,
    USSD_TEXT
}
