package com.galriren.momoassistant.core.security.trust

/** Bloc device trust du corps de heartbeat runtime (uniquement les codes de menace). */
data class DeviceTrustHeartbeatPayload(
    val reportId: String,
    val score: Int,
    val level: String,
    val status: String,
    val threats: List<String>,
    val timestamp: Long,
    val totalDurationMs: Long,
    val policyVersion: String,
    val schemaVersion: String,
    val reportVersion: Int,
)

/** Construit le bloc device trust du heartbeat à partir d'une évaluation. */
fun createHeartbeatPayload(
    reportId: String,
    score: Int,
    level: String,
    status: String,
    threats: List<String>,
    timestamp: Long,
    totalDurationMs: Long,
    policyVersion: String,
    schemaVersion: String,
    reportVersion: Int,
): DeviceTrustHeartbeatPayload = DeviceTrustHeartbeatPayload(
    reportId, score, level, status, threats, timestamp, totalDurationMs,
    policyVersion, schemaVersion, reportVersion,
)
