package com.galriren.momoassistant.domain.model

/** Motif affiché sur un écran d'échec. */
enum class FailureReasonCode {
    INSUFFICIENT_BALANCE,
    INVALID_PIN,
    INVALID_NUMBER,
    NOT_ALLOWED,
    UNKNOWN
}
