/*
 * Emits a single LOW signal when the global developer-settings flag reads 1; an absent setting
 * counts as disabled.
 */
package com.galriren.momoassistant.core.security.detectors.developer

import android.content.Context
import android.provider.Settings
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal

/** Signale les options pour les développeurs activées. */
class DeveloperOptionsDetector(private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.DEVELOPER_OPTIONS

    /**
     * LOW weighs 5 in DefaultTrustPolicy, so this signal alone leaves a score of 95, which is
     * still TRUSTED.
     */
    override suspend fun detect(): List<ThreatSignal> =
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            listOf(ThreatSignal("DEVELOPER_OPTIONS_ENABLED", SecuritySeverity.LOW))
        } else emptyList()
}
