package com.galriren.momoassistant.domain.model

/**
 * Élément de preuve de rapprochement : sa source, le statut de transaction
 * qu'il suggère (ou `null`) et la raison associée.
 */
data class ReconciliationEvidence(
    val source: ReconciliationSource,
    val status: TransactionStatus?,
    val reason: String
)
