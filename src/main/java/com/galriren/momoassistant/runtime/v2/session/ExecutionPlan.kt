package com.galriren.momoassistant.runtime.v2.session

/** Étapes ordonnées d'un job. */
data class ExecutionPlan(val steps: List<ExecutionStep>)

/** Une étape renvoie un résultat et ne modifie jamais elle-même l'état de la session. */
fun interface ExecutionStep {
    suspend fun execute(session: ExecutionSession): ExecutionStepResult
}

/** Continue → étape suivante ; AwaitInput → pause ; Complete → fin de session. */
sealed interface ExecutionStepResult {
    object Continue : ExecutionStepResult
    data class AwaitInput(val reason: String) : ExecutionStepResult
    data class Complete(
        val outcome: SessionOutcome,
        val detail: String?,
        val observedRecipientName: String? = null,
    ) : ExecutionStepResult
}
