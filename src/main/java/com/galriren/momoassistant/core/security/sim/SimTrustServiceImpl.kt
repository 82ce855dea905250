/*
 * Builds the SIM trust report: each present SIM is run through every detector, duplicate threats
 * are dropped, and the policy turns the rest into a score, level and blocking list. A mutex
 * serialises evaluate and getCurrentReport, so detectors, the cache and lastReport are touched by
 * one coroutine at a time. After each evaluation the report is cached and compared with the
 * previous one. Only when the score, level or threat set differs are events sent to observers and
 * the report published. invalidateCache clears the cache but not lastReport, so later diffs still
 * run against the last evaluation.
 */
package com.galriren.momoassistant.core.security.sim

import com.galriren.momoassistant.core.security.sim.detectors.CertificationDetector
import com.galriren.momoassistant.core.security.sim.detectors.SimThreatDetector
import com.galriren.momoassistant.core.security.sim.detectors.logicalSlot
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Évalue chaque SIM présente avec tous les détecteurs, note le résultat avec [trustPolicy],
 * le garde en cache jusqu'à [invalidateCache] et prévient les observateurs des changements.
 */
class SimTrustServiceImpl(
    private val detectors: List<SimThreatDetector>,
    private val trustPolicy: SimTrustPolicy,
    private val cache: SimTrustCache,
    private val publisher: SimTrustPublisher,
    private val simInfoProvider: SimInfoProvider,
) : SimTrustService {

    /**
     * A coroutine Mutex is used because detectors suspend. It is not reentrant, so
     * evaluateInternal must not go back through evaluate or getCurrentReport.
     */
    private val mutex = Mutex()
    private val observers = CopyOnWriteArraySet<SimTrustObserver>()
    /**
     * Baseline for change detection, guarded by the mutex. It is kept apart from the cache, so
     * clearing the cache does not make the next evaluation look like the first one.
     */
    private var lastReport: SimTrustReport? = null

    override suspend fun evaluate(): SimTrustReport = mutex.withLock { evaluateInternal() }

    override suspend fun getCurrentReport(): SimTrustReport = mutex.withLock {
        cache.get() ?: evaluateInternal()
    }

    private suspend fun evaluateInternal(): SimTrustReport {
        // Any provider result other than Available gives an empty SIM list. That means no threats,
        // which with the default policy yields score 100 and TRUSTED.
        val sims = (simInfoProvider.getAvailableSims() as? SimSelectionResult.Available)?.simCards.orEmpty()
        // Detectors run one after another for each SIM. distinct relies on data-class equality, so
        // identical threats reported twice collapse into one.
        val threats = sims.flatMap { sim -> detectors.flatMap { it.detect(sim) } }.distinct()
        val score = trustPolicy.calculateScore(threats)
        val report = SimTrustReport(
            sims = sims,
            threats = threats,
            blockingThreats = threats.filter { trustPolicy.isBlocking(it) },
            score = score,
            level = trustPolicy.resolveLevel(score),
            timestamp = System.currentTimeMillis(),
        )
        val previous = lastReport
        lastReport = report
        cache.put(report)

        val oldThreats = previous?.threats.orEmpty()
        // Threat sets are compared as sets, so a change in order alone does not count as a change.
        if (previous == null || previous.score != score || previous.level != report.level || oldThreats.toSet() != threats.toSet()) {
            val events = mutableListOf<SimTrustEvent>(SimTrustEvent.ReportUpdated(previous, report))
            // Subtracting a set keeps the list order of the threats, so ThreatAppeared events
            // follow detector order.
            val appeared = threats - oldThreats.toSet()
            val gone = oldThreats - threats.toSet()
            appeared.forEach { events += SimTrustEvent.ThreatAppeared(it, report) }
            gone.forEach { events += SimTrustEvent.ThreatDisappeared(it, report) }
            // SwapDetected fires only on the evaluation where a SIM_SWAP threat first appears. A
            // swap that persists across evaluations is not reported again.
            appeared.filter { it.code == SimThreatCode.SIM_SWAP && it.simId != null }.forEach {
                events += SimTrustEvent.SwapDetected(it.simId!!, it.previous, it.current)
            }
            events += certificationChanges(previous, report, appeared, gone)
            // Observers are called synchronously while the mutex is held. If one throws, the
            // remaining notifications and publish are skipped, even though lastReport and the
            // cache are already updated.
            events.forEach { event -> observers.forEach { it.onSimTrustChanged(event) } }
            publisher.publish(report)
        }
        return report
    }

    /**
     * Changement de statut d'une SIM de confiance connue : une menace UNCERTIFIED apparaît sur
     * un emplacement jusque-là certifié, ou disparaît alors que la SIM est toujours présente.
     */
    private fun certificationChanges(
        previous: SimTrustReport?,
        report: SimTrustReport,
        appeared: List<SimThreat>,
        gone: List<SimThreat>,
    ): List<SimTrustEvent> {
        val changes = mutableListOf<SimTrustEvent>()
        // A new UNCERTIFIED threat that carries a record status reports a change from CERTIFIED to
        // that status. This applies only if the slot held a SIM last time with no UNCERTIFIED
        // threat; otherwise oldStatus is null. Threats without a simId, such as a slot with no
        // record, are skipped.
        appeared.filter { it.code == SimThreatCode.UNCERTIFIED && it.simId != null && it.current != null }.forEach { t ->
            val wasCertified = previous?.sims?.any { it.logicalSlot == t.logicalSlot } == true &&
                previous.threats.none { it.code == SimThreatCode.UNCERTIFIED && it.logicalSlot == t.logicalSlot }
            changes += SimTrustEvent.CertificationChanged(t.simId!!, if (wasCertified) CertificationDetector.CERTIFIED else null, t.current!!)
        }
        // A vanished UNCERTIFIED threat counts as certification only if the slot still holds a SIM
        // with no UNCERTIFIED or SIM_SWAP threat. A removed or swapped SIM therefore produces no
        // event. oldStatus is the previous threat's status.
        gone.filter { it.code == SimThreatCode.UNCERTIFIED && it.simId != null }.forEach { t ->
            val certifiedNow = report.sims.any { it.logicalSlot == t.logicalSlot } &&
                report.threats.none { it.logicalSlot == t.logicalSlot && (it.code == SimThreatCode.UNCERTIFIED || it.code == SimThreatCode.SIM_SWAP) }
            if (certifiedNow) changes += SimTrustEvent.CertificationChanged(t.simId!!, t.current, CertificationDetector.CERTIFIED)
        }
        return changes
    }

    /**
     * Only the cache is cleared. The next getCurrentReport re-evaluates and diffs against the
     * retained lastReport.
     */
    override fun invalidateCache() = cache.clear()

    override fun registerObserver(observer: SimTrustObserver) {
        observers.add(observer)
    }

    override fun unregisterObserver(observer: SimTrustObserver) {
        observers.remove(observer)
    }
}
