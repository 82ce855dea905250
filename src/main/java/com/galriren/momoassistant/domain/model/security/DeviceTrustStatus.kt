package com.galriren.momoassistant.domain.model.security

/**
 * Device Trust lifecycle status model.
 */
enum class DeviceTrustStatus {
    /**
     * Entry order fixes ordinal values; reordering changes ordinal-based sorting or storage.
     */
    NEW,
    PENDING_VERIFICATION,
    APPROVED,
    DEGRADED,
    BLOCKED,
    REVOKED,
    ARCHIVED
}
