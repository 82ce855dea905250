package com.galriren.momoassistant.domain.model

/** Chemin qui a créé la transaction. */
enum class TransactionOrigin {
    USSD_ENGINE,
    SMS_DETECTED,
    RUNTIME_AUTO
}
