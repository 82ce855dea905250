/*
 * Splits the colon-separated list of enabled accessibility services from secure settings and
 * raises a single HIGH signal if any entry belongs to a package other than this app.
 */
package com.galriren.momoassistant.core.security.detectors.accessibility

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal

/**
 * Signale les services d'accessibilité actifs autres que celui de l'application
 * (nécessaire à l'automatisation USSD).
 */
class AccessibilityDetector(private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.ACCESSIBILITY

    override suspend fun detect(): List<ThreatSignal> {
        // A null setting becomes an empty list, and blank segments left by stray separators are
        // dropped.
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').filter { it.isNotBlank() }
        // Entries are flattened component names of the form package/class; an entry that fails to
        // parse yields null, which never equals the app's package, so it counts as foreign.
        val foreign = enabled.filter { ComponentName.unflattenFromString(it)?.packageName != context.packageName }
        return if (foreign.isNotEmpty()) {
            listOf(ThreatSignal("FOREIGN_ACCESSIBILITY_SERVICE", SecuritySeverity.HIGH))
        } else emptyList()
    }
}
