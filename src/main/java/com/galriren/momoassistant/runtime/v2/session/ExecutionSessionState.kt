package com.galriren.momoassistant.runtime.v2.session

/** États d'une session d'exécution ; seul [ExecutionSessionManager] les fait évoluer. */
sealed interface ExecutionSessionState {
    data object Claimed : ExecutionSessionState
    data object Preparing : ExecutionSessionState
    data object Executing : ExecutionSessionState
    data object Completing : ExecutionSessionState
    data class AwaitingInput(val reason: String) : ExecutionSessionState
    data class Terminal(
        val outcome: SessionOutcome,
        val detail: String?,
        val observedRecipientName: String? = null,
    ) : ExecutionSessionState
}

/** Une entrée de l'historique d'une session. */
data class SessionTransition(val state: ExecutionSessionState, val timestamp: Long)

/** Résultat final d'un job, rapporté au serveur (calqué sur TransactionStatus). */
enum class SessionOutcome { SUCCESS, FAILED, CANCELLED, PENDING }
