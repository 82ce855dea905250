package com.galriren.momoassistant.core.security.trust

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Détecteurs de l'appareil, dans l'ordre des résultats d'un rapport, avec la durée de cache de
 * chacun (ZERO : jamais en cache ; INFINITE : jusqu'à invalidation).
 */
enum class DetectorType(val ttl: Duration) {
    ROOT(10.minutes),
    APK_SIGNATURE(Duration.INFINITE),
    PLAY_INTEGRITY(6.hours),
    VPN_PROXY(30.seconds),
    EMULATOR(Duration.INFINITE),
    ACCESSIBILITY(1.minutes),
    DEVELOPER_OPTIONS(1.minutes),
    ADB(1.minutes),
}
