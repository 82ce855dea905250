package com.galriren.momoassistant.core.security.trust

/** Service de confiance de l'appareil. */
interface DeviceTrustService {
    suspend fun evaluate(): DeviceTrustReport
    /** Dernier rapport s'il est encore servi par le cache, sinon nouvelle évaluation. */
    suspend fun getCurrentReport(): DeviceTrustReport?
    fun lastReport(): DeviceTrustReport?
    fun invalidateCache()
    fun registerObserver(observer: DeviceTrustObserver)
    fun unregisterObserver(observer: DeviceTrustObserver)
}

fun interface DeviceTrustObserver {
    fun onTrustChanged(event: DeviceTrustEvent)
}

sealed class DeviceTrustEvent {
    /** [trigger] : première menace nouvelle, null si des menaces ont seulement disparu. */
    data class ReportUpdated(
        val previous: DeviceTrustReport?,
        val current: DeviceTrustReport,
        val trigger: ThreatSignal?,
    ) : DeviceTrustEvent()
}

interface DeviceTrustPublisher {
    suspend fun publish(report: DeviceTrustReport)
}
