package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.ReconciliationEvidence

/**
 * Décision pure de rapprochement : la première preuve portant un statut l'emporte, dans
 * l'ordre de priorité reçu (SMS avant texte USSD). Null si aucune preuve n'a de statut.
 */
object TransactionReconciliationEngine {
    fun decide(evidenceInPriorityOrder: List<ReconciliationEvidence>): ReconciliationEvidence? =
        evidenceInPriorityOrder.firstOrNull { it.status != null }
}
