package com.galriren.momoassistant.core.security.audit

/** Événement de sécurité à journaliser (ex. "KEY_INVALIDATED"). */
data class SecurityEvent(
    val eventType: String,
    val severity: SecuritySeverity,
    val metadata: Map<String, String> = emptyMap(),
)
