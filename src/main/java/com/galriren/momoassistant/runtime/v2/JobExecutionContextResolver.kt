/*
 * Turns a queued execution job's JSON payload into a ready-to-run transaction and its USSD flow.
 * resolve parses the payload into a RawJobPayload, times resolveFromPayload, and writes the
 * outcome to the log and the diagnostic trace store before returning it unchanged.
 * resolveFromPayload checks the type and provider code and looks up the network profile. It picks
 * a reference prefix from the active device owner's organization, builds the transaction, then
 * asks the provider catalog for a flow. resolveSimCarrierKeyword finally patches SelectSim steps
 * with the slot and carrier keyword chosen for the profile.
 */
package com.galriren.momoassistant.runtime.v2

import android.util.Log
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.core.security.TransactionUidGenerator
import com.galriren.momoassistant.core.ussd.ReferenceGenerator
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionOrigin
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.usecase.ResolveSimCarrierKeywordUseCase

/**
 * CHK-09 — reconstructs the [Transaction] and [UssdFlow] for an [ExecutionJob] from its payload.
 *
 * On success it returns [Result.Resolved] with a [Transaction] carrying:
 *   - a freshly generated [Transaction.reference]/[Transaction.transactionUid]
 *   - [Transaction.origin] = [TransactionOrigin.RUNTIME_AUTO]
 */
class JobExecutionContextResolver(
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdProviderRegistry: UssdProviderRegistry,
    private val resolveSimCarrierKeywordUseCase: ResolveSimCarrierKeywordUseCase,
    private val diagnosticTraceStore: DiagnosticTraceStore,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val organizationRepository: OrganizationRepository,
) {
    /**
     * Callers branch on Resolved versus Unresolvable instead of catching exceptions.
     */
    sealed interface Result {
        /**
         * traceId carries the payload's transactionId, not the newly generated transactionUid.
         */
        data class Resolved(
            val transaction: Transaction,
            val flow: UssdFlow,
            val traceId: String? = null,
        ) : Result
        /**
         * code is a fixed token such as UNKNOWN_PROVIDER_CODE, while detail embeds the offending
         * payload value.
         */
        data class Unresolvable(val code: String, val detail: String) : Result
    }

    suspend fun resolve(job: ExecutionJob): Result {
        // optString yields an empty string for missing keys, so the blank checks turn absent and
        // empty fields alike into null. A missing amount becomes 0.0 and is not validated here.
        val p = job.payload
        val raw = RawJobPayload(
            type                     = p.optString("type"),
            providerCode             = p.optString("providerCode"),
            phoneNumber              = p.optString("phoneNumber"),
            amount                   = p.optDouble("amount", 0.0),
            transactionId            = p.optString("transactionId").takeIf { it.isNotBlank() },
            beneficiaryId            = p.optString("beneficiaryId").takeIf { it.isNotBlank() },
            beneficiaryDisplayName   = p.optString("beneficiaryDisplayName").takeIf { it.isNotBlank() },
        )
        // Timing brackets only resolveFromPayload, so durationMs excludes payload parsing and the
        // trace writes.
        val startedAt = System.currentTimeMillis()
        val result = resolveFromPayload(raw)
        val durationMs = System.currentTimeMillis() - startedAt
        // Both Log and the trace store sit inside the try, so a failing recorder cannot turn a
        // valid result into an exception.
        try {
            when (result) {
                is Result.Resolved -> {
                    // The logged traceId is the payload transactionId, which is null when the
                    // payload had none or a blank one.
                    Log.i(TAG, "CHK-09 ContextResolver OK jobId=${job.id} traceId=${raw.transactionId} durationMs=$durationMs type=${raw.type} providerCode=${raw.providerCode}")
                    diagnosticTraceStore.record("CHK-09", DiagnosticSource.CONTEXT_RESOLVER, "OK", traceId = raw.transactionId, jobId = job.id, durationMs = durationMs, extra = mapOf("type" to raw.type, "providerCode" to raw.providerCode))
                }
                is Result.Unresolvable -> {
                    Log.w(TAG, "CHK-09 ContextResolver FAILED jobId=${job.id} traceId=${raw.transactionId} durationMs=$durationMs code=${result.code} detail=${result.detail}")
                    diagnosticTraceStore.record("CHK-09", DiagnosticSource.CONTEXT_RESOLVER, "FAILED", traceId = raw.transactionId, jobId = job.id, durationMs = durationMs, extra = mapOf("code" to result.code, "detail" to result.detail))
                }
            }
        } catch (e: Exception) {
            // Trace logging must never break resolution
            Log.w(TAG, "CHK-09 logging failed (non-fatal): ${e.message}")
        }
        return result
    }

    /**
     * Shared resolution logic invoked by [resolve] with the parsed [RawJobPayload].
     *
     * Each Unresolvable return carries a stable [code] for audit log triage; detail is free text
     * for the human reading the trace.
     */
    internal suspend fun resolveFromPayload(raw: RawJobPayload): Result {
        // The match is exact on the enum name, so a lowercase or padded type string yields
        // UNKNOWN_TRANSACTION_TYPE.
        val type = TransactionType.entries.firstOrNull { it.name == raw.type }
            ?: return Result.Unresolvable("UNKNOWN_TRANSACTION_TYPE", "payload.type=${raw.type}")

        // Blank counts as missing, so both "" and "   " end here with MISSING_PROVIDER_CODE.
        val providerCode = raw.providerCode?.takeIf { it.isNotBlank() }
            ?: return Result.Unresolvable("MISSING_PROVIDER_CODE", "payload has no providerCode")

        // When no profile is found, resolution stops before any reference or uid is generated.
        val profile = networkProfileRepository.findByProviderCode(providerCode)
            ?: return Result.Unresolvable("UNKNOWN_PROVIDER_CODE", "No enabled NetworkProfile for providerCode=$providerCode")

        // organizationCode used as Reference prefix
        val owner = deviceOwnerRepository.getActiveOnce()
        // No organization is looked up without an active owner. A missing owner, a missing
        // organization or a blank code all fall through to the default prefix.
        val org = if (owner != null) organizationRepository.getById(owner.organizationId) else null
        // TGA is the fallback prefix
        val referencePrefix = org?.organizationCode?.takeIf { it.isNotBlank() } ?: "TGA"

        // The transaction is built before the flow because the catalog selects the flow from it.
        // Reference and uid are generated on every call, so resolving the same job twice gives
        // different identifiers. A profile matching no operator falls back to a fixed default
        // operator, and a blank phone becomes an empty string.
        val transaction = Transaction(
            reference            = ReferenceGenerator.generate(referencePrefix),
            transactionUid       = TransactionUidGenerator.generate(),
            phoneNumber          = raw.phoneNumber?.takeIf { it.isNotBlank() } ?: "",
            country              = profile.country,
            operator             = profile.matchedOperator() ?: Operator.MTN,
            transactionType      = type,
            amount               = raw.amount,
            ussdCode             = ussdProviderRegistry.getCatalog(profile).provider.baseCode,
            origin               = TransactionOrigin.RUNTIME_AUTO,
            beneficiaryId        = raw.beneficiaryId,
            expectedRecipientDisplayName = raw.beneficiaryDisplayName,
            networkProfileId     = profile.id,
        )

        // NO_USSD_FLOW is returned after identifiers were already generated; they are simply
        // discarded.
        val flow = ussdProviderRegistry.getCatalog(profile).getFlow(transaction)
            ?: return Result.Unresolvable("NO_USSD_FLOW", "${type.name} on profile ${profile.name}")
        // resolve SIM slot + carrier keyword for the SelectSim step of the flow
        val resolvedFlow = resolveSimCarrierKeyword(flow, profile)
        return Result.Resolved(transaction, resolvedFlow, traceId = raw.transactionId)
    }

    /**
     * Returns the same flow instance when it has no SelectSim step or the use case confirms the
     * step's current keyword and slot.
     */
    private suspend fun resolveSimCarrierKeyword(
        flow: UssdFlow,
        profile: NetworkProfile,
    ): UssdFlow {
        val selectSimStep = flow.steps.filterIsInstance<UssdFlowStep.SelectSim>().firstOrNull()
            ?: return flow
        // Only the first SelectSim step's keyword is passed to the use case as the hint.
        val result = resolveSimCarrierKeywordUseCase(profile, selectSimStep.carrierKeyword)
        if (result.carrierKeyword == selectSimStep.carrierKeyword && result.slotIndex == selectSimStep.simSlotIndex) return flow
        // Every SelectSim step is rewritten with the same resolved keyword and slot. For example,
        // a flow with two SelectSim steps gets both updated from the first step's result.
        return flow.copy(
            steps = flow.steps.map { s ->
                if (s is UssdFlowStep.SelectSim) s.copy(
                    carrierKeyword = result.carrierKeyword,
                    simSlotIndex   = result.slotIndex,
                ) else s
            },
        )
    }

    /**
     * TAG is shared by every Log call above.
     */
    private companion object { const val TAG = "JobExecutionContextResolver" }
}
