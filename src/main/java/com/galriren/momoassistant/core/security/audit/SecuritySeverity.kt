package com.galriren.momoassistant.core.security.audit

/** Gravité d'un événement de sécurité. */
enum class SecuritySeverity { LOW, MEDIUM, HIGH, CRITICAL }
