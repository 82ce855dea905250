package com.galriren.momoassistant.core.finance.records

/** Nature d'un enregistrement : fonds retenus, dépensés, ou libérés/expirés. */
enum class ExecutionRecordType {
    RESERVATION,
    EXECUTION,
    RELEASE
}
