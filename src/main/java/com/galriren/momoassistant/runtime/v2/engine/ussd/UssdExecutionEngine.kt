package com.galriren.momoassistant.runtime.v2.engine.ussd

import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.core.security.policy.ExecutionRestrictionProvider
import com.galriren.momoassistant.core.security.policy.RestrictionDecision
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionResult

/**
 * Moteur d'exécution USSD des jobs runtime : consulte chaque restriction provider de trust avant de
 * composer ; une restriction active bloque le job sans appeler [executeUseCase].
 */
class UssdExecutionEngine(
    private val executeUseCase: suspend (
        activity: FragmentActivity,
        flow: UssdFlow,
        transaction: Transaction,
        referenceId: String?,
    ) -> ExecuteUssdTransactionResult,
    private val traceStore: DiagnosticTraceStore,
    private val restrictionProviders: List<ExecutionRestrictionProvider>,
) {
    sealed interface Outcome {
        /** Exécution refusée par une ou plusieurs restrictions de trust. */
        data class Blocked(val reason: String) : Outcome
        data class Executed(val result: ExecuteUssdTransactionResult) : Outcome
    }

    suspend fun execute(
        activity: FragmentActivity,
        flow: UssdFlow,
        transaction: Transaction,
        referenceId: String?,
    ): Outcome {
        val startedAt = System.currentTimeMillis()
        val reasons = restrictionProviders.mapNotNull { (it.check() as? RestrictionDecision.Restricted)?.reason }
        if (reasons.isNotEmpty()) {
            val reason = reasons.joinToString(" ; ")
            traceStore.record(
                "ENGINE", DiagnosticSource.USE_CASE, "BLOCKED", traceId = referenceId,
                durationMs = System.currentTimeMillis() - startedAt, extra = mapOf("reason" to reason),
            )
            return Outcome.Blocked(reason)
        }
        traceStore.record("ENGINE", DiagnosticSource.USE_CASE, "START", traceId = referenceId)
        val result = executeUseCase(activity, flow, transaction, referenceId)
        traceStore.record(
            "ENGINE", DiagnosticSource.USE_CASE, "END", traceId = referenceId,
            durationMs = System.currentTimeMillis() - startedAt,
            extra = mapOf("result" to result.javaClass.simpleName),
        )
        return Outcome.Executed(result)
    }
}
