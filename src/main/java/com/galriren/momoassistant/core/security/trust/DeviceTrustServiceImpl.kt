/*
 * Runs a set of threat detectors, turns their combined threats into a trust score and level
 * through a policy, and keeps the newest report. Detector results with a positive TTL are cached
 * per detector type, so repeat evaluations reuse them until they expire. Evaluation is serialized
 * by a mutex shared by `evaluate` and `getCurrentReport`. Observers and the publisher hear about a
 * new report only when its score, level or threat set differs from the previous one.
 */
package com.galriren.momoassistant.core.security.trust

import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.policy.TrustPolicy
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration

class DeviceTrustServiceImpl(
    private val detectors: List<ThreatDetector>,
    private val policy: TrustPolicy,
    private val cache: DeviceTrustCache,
    private val publisher: DeviceTrustPublisher,
    private val runtimeDeviceRepository: RuntimeDeviceRepository? = null,
    private val clock: () -> Long = { System.currentTimeMillis() }
) : DeviceTrustService {

    // Written only inside `evaluateInternal`, which runs under `evaluationMutex`; it is the
    // baseline for change detection.
    private var lastReport: DeviceTrustReport? = null
    private val evaluationMutex = Mutex()
    // A set, so registering the same observer twice still yields one notification per change.
    private val observers = mutableSetOf<DeviceTrustObserver>()

    override suspend fun evaluate(): DeviceTrustReport = evaluationMutex.withLock {
        return@withLock evaluateInternal()
    }

    // Returns the stored report only if every detector in it either still has a live cache entry
    // or has a non-positive TTL; otherwise it evaluates again under the same lock.
    override suspend fun getCurrentReport(): DeviceTrustReport? = evaluationMutex.withLock {
        val currentReport = lastReport
        if (currentReport != null) {
            // Check if any non-cached detector needs re-running.
            // All can be served if they are within their TTL in the cache.
            val allCached = currentReport.detectorResults.all { result ->
                val detectorTTL = result.detector.ttl
                cache.get(result.detector) != null || detectorTTL <= Duration.ZERO
            }
            if (allCached) return@withLock currentReport
        }
        return@withLock evaluateInternal()
    }


    // Callers must hold `evaluationMutex`, since this reads and replaces `lastReport`.
    private suspend fun evaluateInternal(): DeviceTrustReport {
        val startTime = clock()
        val detectorResults = mutableListOf<DetectorResult>()
        var status = TrustEvaluationStatus.SUCCESS

        // Sorting by type gives the detector results a fixed order from run to run.
        val sortedDetectors = detectors.sortedBy { it.detectorType }

        for (detector in sortedDetectors) {
            val type = detector.detectorType
            val ttl = type.ttl
            
            // A zero or negative TTL means the detector is never read from or written to the
            // cache.
            val cached = if (ttl > Duration.ZERO) {
                cache.get(type)
            } else null

            if (cached != null) {
                detectorResults.add(cached.result)
                continue
            }

            var threats: List<ThreatSignal> = emptyList()
            var detectDuration = 0L
            var succeeded = false
            // A throwing detector still adds a result, with no threats and a duration of 0, and
            // marks the whole report PARTIAL instead of failing it.
            try {
                val detectStart = System.currentTimeMillis()
                threats = detector.detect() // Exception here triggers PARTIAL
                detectDuration = System.currentTimeMillis() - detectStart
                succeeded = true
            } catch (e: Exception) {
                status = TrustEvaluationStatus.PARTIAL
            }

            val result = DetectorResult(type, threats, detectDuration, false)
            detectorResults.add(result)

            // Only successful detections are cached
            if (succeeded && ttl > Duration.ZERO) {
                // Expiry counts from the evaluation start, for example a start of 1000 with a 30 s
                // TTL gives 31000; an infinite TTL uses Long.MAX_VALUE so the addition cannot
                // overflow.
                val expiresAt = if (ttl.isInfinite()) Long.MAX_VALUE else startTime + ttl.inWholeMilliseconds
                // The stored copy is flagged `fromCache`, so later hits show they were reused.
                cache.put(type, CachedDetectorResult(type, result.copy(fromCache = true), startTime, expiresAt))
            }
        }

        // Duplicate signals reported by several detectors count once toward the score.
        val activeThreats = detectorResults.flatMap { it.threats }.distinct()
        val score = policy.calculateScore(activeThreats)
        val level = policy.resolveLevel(score)
        val endTime = clock()
        val totalDuration = endTime - startTime
        val policyVersion = policy.version
        val schemaVersion = "1.0.0"
        val reportVersion = 1
        val reportId = UUID.randomUUID().toString()

        val payload = createHeartbeatPayload(
            reportId = reportId,
            score = score,
            level = level.name,
            status = status.name,
            threats = activeThreats.map { it.code },
            timestamp = endTime,
            totalDurationMs = totalDuration,
            policyVersion = policyVersion,
            schemaVersion = schemaVersion,
            reportVersion = reportVersion
        )

        val newReport = DeviceTrustReport(
            reportId = reportId,
            score = score,
            level = level,
            status = status,
            activeThreats = activeThreats,
            detectorResults = detectorResults,
            timestamp = endTime,
            evaluationDurationMs = totalDuration,
            policyVersion = policyVersion,
            schemaVersion = schemaVersion,
            reportVersion = reportVersion,
            heartbeatPayload = payload
        )

        val previousReport = lastReport
        lastReport = newReport

        // Threats are compared after sorting by code, so a different order alone does not count as
        // a change.
        val isSemanticMatch = previousReport != null && 
            previousReport.score == newReport.score &&
            previousReport.level == newReport.level &&
            previousReport.activeThreats.sortedBy { it.code } == newReport.activeThreats.sortedBy { it.code }

        if (!isSemanticMatch) {
            // The trigger is the first threat absent from the previous report; it is null when
            // threats were only removed or on a change without new threats.
            val trigger = newReport.activeThreats.minus(previousReport?.activeThreats ?: emptyList()).firstOrNull()
            val event = DeviceTrustEvent.ReportUpdated(previousReport, newReport, trigger)
            // Observers run before the publisher, both only when the report changed.
            observers.forEach { it.onTrustChanged(event) }
            publisher.publish(newReport)
        }

        // Synchronize with RuntimeDeviceRepository if available
        runtimeDeviceRepository?.let { repo ->
            try {
                // Reads the current runtime device and saves it back; any failure here is
                // swallowed, so it never affects the returned report.
                val current = repo.getCurrentOnce()
                if (current != null) {
                    repo.save(current)
                }
            } catch (e: Exception) {
                // Ignore errors
            }
        }

        return newReport
    }

    // Returns the stored report without taking the mutex or evaluating.
    override fun lastReport(): DeviceTrustReport? = lastReport

    // After clearing, the next evaluation reruns every detector, and `getCurrentReport`
    // re-evaluates if any detector has a positive TTL.
    override fun invalidateCache() {
        cache.clear()
    }

    override fun registerObserver(observer: DeviceTrustObserver) {
        observers.add(observer)
    }

    override fun unregisterObserver(observer: DeviceTrustObserver) {
        observers.remove(observer)
    }

}
