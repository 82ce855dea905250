/*
 * Matches Build properties against common emulator markers and returns one HIGH signal if any of
 * them matches; the context is not used.
 */
package com.galriren.momoassistant.core.security.detectors.device

import android.content.Context
import android.os.Build
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal

/** Signale un émulateur d'après les champs [Build]. */
class EmulatorDetector(@Suppress("unused") private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.EMULATOR

    override suspend fun detect(): List<ThreatSignal> {
        // orEmpty turns null Build fields into empty strings, so the string tests below cannot
        // throw.
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        val product = Build.PRODUCT.orEmpty()
        val hardware = Build.HARDWARE.orEmpty()
        // A single marker is enough, and the tests are case-sensitive. Brand and device must both
        // start with generic. For example, hardware ranchu gives one HIGH signal of weight 30, so
        // the score is 70, which is MODERATE.
        val emulator = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator") ||
            model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for") ||
            hardware.contains("goldfish") || hardware.contains("ranchu") ||
            product.contains("sdk") || product.contains("emulator") || product.contains("simulator") ||
            (Build.BRAND.orEmpty().startsWith("generic") && Build.DEVICE.orEmpty().startsWith("generic"))
        return if (emulator) listOf(ThreatSignal("EMULATOR_DETECTED", SecuritySeverity.HIGH)) else emptyList()
    }
}
