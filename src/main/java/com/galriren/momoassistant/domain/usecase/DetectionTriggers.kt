package com.galriren.momoassistant.domain.usecase

/** Permet à la synchronisation de solde de lancer la détection des transferts entrants. */
interface IncomingTransferDetectionTrigger {
    suspend fun detectForSync(): DetectIncomingTransfersUseCase.DetectionSummary
}

/** Permet à la synchronisation de solde de lancer la détection des transactions externes. */
interface ExternalTransactionDetectionTrigger {
    suspend fun detectForSync(): DetectExternalTransactionsUseCase.DetectionSummary
}

/** Permet à la synchronisation de solde de rapprocher les transactions PENDING. */
interface PendingReconciliationTrigger {
    suspend fun reconcileAllPending(): ReconciliationSummary
}

/** Nombre de transactions PENDING résolues sur le nombre examiné. */
data class ReconciliationSummary(
    val resolvedCount: Int,
    val totalPending: Int
)
