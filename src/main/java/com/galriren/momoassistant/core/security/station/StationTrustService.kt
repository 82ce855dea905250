/*
 * Combines device and SIM trust into a station report and tells observers what changed. Under a
 * mutex, evaluate fetches the device report (cached or fresh) and the SIM report, lets the policy
 * combine them, and diffs the result against the previous report. Observers and the publisher are
 * called only when something differs. lastReport is kept per service, not per station, so
 * evaluating another station is diffed against the last station's report.
 */
package com.galriren.momoassistant.core.security.station

import com.galriren.momoassistant.core.security.sim.SimTrustService
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArraySet

/** Confiance de la station courante, à partir de la confiance appareil et SIM. */
interface StationTrustService {
    suspend fun evaluate(station: StationMetadata?): StationTrustReport
    fun registerObserver(observer: StationTrustObserver)
    fun unregisterObserver(observer: StationTrustObserver)
}

class StationTrustServiceImpl(
    private val deviceTrustService: DeviceTrustService,
    private val simTrustService: SimTrustService,
    private val trustPolicy: StationTrustPolicy,
    private val publisher: StationTrustPublisher,
) : StationTrustService {

    private val mutex = Mutex()
    private val observers = CopyOnWriteArraySet<StationTrustObserver>()
    private var lastReport: StationTrustReport? = null

    override suspend fun evaluate(station: StationMetadata?): StationTrustReport = mutex.withLock {
        // The device service may return null from getCurrentReport, hence the fallback to a full
        // evaluation. The SIM service's getCurrentReport is non-null and evaluates on its own when
        // its cache is empty.
        val device = deviceTrustService.getCurrentReport() ?: deviceTrustService.evaluate()
        val sim = simTrustService.getCurrentReport()
        val report = trustPolicy.combine(station, device, sim, System.currentTimeMillis())
        val previous = lastReport
        lastReport = report
        val oldThreats = previous?.threats.orEmpty()
        val oldRestrictions = previous?.restrictions.orEmpty()
        // Station metadata is compared by data-class equality, so a different station alone
        // triggers events even when trust is unchanged.
        if (previous == null || previous.station != station || previous.score != report.score ||
            previous.level != report.level || oldThreats.toSet() != report.threats.toSet() ||
            oldRestrictions.toSet() != report.restrictions.toSet()
        ) {
            // ReportUpdated always comes first, followed by per-item events in a fixed order:
            // threats appeared, disappeared, restrictions activated, cleared.
            val events = mutableListOf<StationTrustEvent>(StationTrustEvent.ReportUpdated(previous, report))
            (report.threats - oldThreats.toSet()).forEach { events += StationTrustEvent.ThreatAppeared(it, report) }
            (oldThreats - report.threats.toSet()).forEach { events += StationTrustEvent.ThreatDisappeared(it, report) }
            (report.restrictions - oldRestrictions.toSet()).forEach { events += StationTrustEvent.RestrictionActivated(it, report) }
            (oldRestrictions - report.restrictions.toSet()).forEach { events += StationTrustEvent.RestrictionCleared(it, report) }
            // Observers run synchronously under the mutex. An exception stops later notifications
            // and the publish, while lastReport already holds this report.
            events.forEach { event -> observers.forEach { it.onStationTrustChanged(event) } }
            publisher.publish(report)
        }
        report
    }

    override fun registerObserver(observer: StationTrustObserver) {
        observers.add(observer)
    }

    override fun unregisterObserver(observer: StationTrustObserver) {
        observers.remove(observer)
    }
}
