package com.galriren.momoassistant.core.diagnostics

/**
 * Journal des points de contrôle du pipeline, corrélés par identifiant de transaction backend
 * ([traceId]), de job ou de session USSD. Écriture « fire-and-forget » : ne suspend ni ne lève.
 */
interface DiagnosticTraceStore {
    fun record(
        checkpoint: String,
        source: DiagnosticSource,
        outcome: String,
        traceId: String? = null,
        jobId: String? = null,
        sessionId: String? = null,
        durationMs: Long? = null,
        extra: Map<String, Any?> = emptyMap()
    )
}
