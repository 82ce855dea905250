/*
 * Reads two global settings and emits up to two MEDIUM signals, one for each enabled debugging
 * mode; a missing setting defaults to 0, meaning off.
 */
package com.galriren.momoassistant.core.security.detectors.developer

import android.content.Context
import android.provider.Settings
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal

/** Signale le débogage USB (et sans fil, si lisible) activé. */
class AdbDetector(private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.ADB

    override suspend fun detect(): List<ThreatSignal> = buildList {
        val resolver = context.contentResolver
        if (Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1) {
            add(ThreatSignal("ADB_ENABLED", SecuritySeverity.MEDIUM))
        }
        // Wireless debugging is read by its raw key name; where that setting does not exist, the
        // default 0 means no signal.
        if (Settings.Global.getInt(resolver, "adb_wifi_enabled", 0) == 1) {
            add(ThreatSignal("ADB_WIFI_ENABLED", SecuritySeverity.MEDIUM))
        }
    }
}
