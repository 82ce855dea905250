package com.galriren.momoassistant.core.finance.records

/** Ligne d'audit append-only du cycle de vie des fonds d'une SIM. */
data class ExecutionRecord(
    val id: Long = 0,
    val simId: String,
    val type: ExecutionRecordType,
    val amount: Double,
    val reference: String,
    val timestamp: Long
)
