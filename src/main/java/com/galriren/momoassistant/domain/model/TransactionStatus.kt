package com.galriren.momoassistant.domain.model

/** Cycle de vie d'une transaction. */
enum class TransactionStatus {
    PENDING,
    SUCCESS,
    FAILED,
    CANCELLED
}
