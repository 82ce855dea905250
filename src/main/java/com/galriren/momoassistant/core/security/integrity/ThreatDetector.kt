package com.galriren.momoassistant.core.security.integrity

import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal

/** Un contrôle de sécurité de l'appareil ; peut lever (le rapport devient alors PARTIAL). */
interface ThreatDetector {
    val detectorType: DetectorType
    suspend fun detect(): List<ThreatSignal>
}
