package com.galriren.momoassistant.core.security.trust

import com.galriren.momoassistant.core.security.audit.SecuritySeverity

/** Une menace détectée (ex. code "ROOT_DETECTED"), pondérée par sa gravité. */
data class ThreatSignal(
    val code: String,
    val severity: SecuritySeverity,
)
