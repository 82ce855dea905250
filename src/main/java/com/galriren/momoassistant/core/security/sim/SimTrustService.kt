/*
 * Defines the SIM trust service contract, the observer callback and the events it receives. It
 * also provides a single-slot cache that keeps one report until cleared, and a publisher that only
 * logs each report and remembers the last one. The publisher's latest property is written on every
 * publish and can be read from any thread.
 */
package com.galriren.momoassistant.core.security.sim

import android.util.Log

/** Service de confiance des SIMs du téléphone. */
interface SimTrustService {
    suspend fun evaluate(): SimTrustReport
    /** Rapport en cache, sinon nouvelle évaluation. */
    suspend fun getCurrentReport(): SimTrustReport
    fun invalidateCache()
    fun registerObserver(observer: SimTrustObserver)
    fun unregisterObserver(observer: SimTrustObserver)
}

fun interface SimTrustObserver {
    fun onSimTrustChanged(event: SimTrustEvent)
}

sealed class SimTrustEvent {
    data class ReportUpdated(val oldReport: SimTrustReport?, val newReport: SimTrustReport) : SimTrustEvent()
    data class ThreatAppeared(val threat: SimThreat, val report: SimTrustReport) : SimTrustEvent()
    data class ThreatDisappeared(val threat: SimThreat, val report: SimTrustReport) : SimTrustEvent()
    /**
     * Emitted by the service implementation alongside the threat events. oldStatus is null when no
     * earlier certified state is known for that slot.
     */
    data class CertificationChanged(val simId: String, val oldStatus: String?, val newStatus: String) : SimTrustEvent()
    data class SwapDetected(val simId: String, val oldIdentity: String?, val newIdentity: String?) : SimTrustEvent()
}

/** Dernier rapport SIM en mémoire. */
interface SimTrustCache {
    fun get(): SimTrustReport?
    fun put(report: SimTrustReport)
    fun clear()
}

class SimTrustCacheImpl : SimTrustCache {
    @Volatile private var report: SimTrustReport? = null
    override fun get(): SimTrustReport? = report
    override fun put(report: SimTrustReport) { this.report = report }
    override fun clear() { report = null }
}

interface SimTrustPublisher {
    fun publish(report: SimTrustReport)
}

/** Publication locale : journalise et garde le dernier rapport (aucun envoi backend). */
class SimTrustPublisherImpl : SimTrustPublisher {
    @Volatile var latest: SimTrustReport? = null
        private set

    override fun publish(report: SimTrustReport) {
        latest = report
        Log.i("SimTrustPublisher", "SIM trust score=${report.score} level=${report.level} menaces=${report.threats.map { it.code }}")
    }
}
