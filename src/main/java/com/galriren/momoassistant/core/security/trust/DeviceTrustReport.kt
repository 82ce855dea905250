package com.galriren.momoassistant.core.security.trust

/** Instantané immuable d'une évaluation de confiance de l'appareil. */
data class DeviceTrustReport(
    val reportId: String,
    val score: Int,
    val level: TrustLevel,
    val status: TrustEvaluationStatus,
    val activeThreats: List<ThreatSignal>,
    val detectorResults: List<DetectorResult>,
    val timestamp: Long,
    val evaluationDurationMs: Long,
    val policyVersion: String,
    val schemaVersion: String,
    val reportVersion: Int,
    val heartbeatPayload: DeviceTrustHeartbeatPayload,
)
