package com.galriren.momoassistant.core.security.trust

/** Résultat d'un détecteur dans un rapport. */
data class DetectorResult(
    val detector: DetectorType,
    val threats: List<ThreatSignal>,
    val durationMs: Long,
    val fromCache: Boolean,
)

/** Entrée du cache de détecteurs, valable jusqu'à [expiresAt]. */
data class CachedDetectorResult(
    val type: DetectorType,
    val result: DetectorResult,
    val cachedAt: Long,
    val expiresAt: Long,
)
