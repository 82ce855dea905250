/*
 * Runs three independent checks and may return up to three signals: a su binary or Superuser APK
 * at known paths, a build tagged test-keys, and an installed root-manager package.
 */
package com.galriren.momoassistant.core.security.detectors.root

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal
import java.io.File

/** Détection du root : binaire su, build signé test-keys, application de gestion du root. */
class RootDetector(private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.ROOT

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/app/Superuser.apk",
    )
    private val rootPackages = listOf(
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
        "com.koushikdutta.superuser", "com.kingroot.kinguser", "com.thirdparty.superuser",
    )

    override suspend fun detect(): List<ThreatSignal> = buildList {
        // Only existence is tested; a path the app cannot reach reports false and counts as
        // absent.
        if (suPaths.any { File(it).exists() }) add(ThreatSignal("ROOT_SU_BINARY", SecuritySeverity.CRITICAL))
        // Build.TAGS may be null, and the comparison with true treats null as no signal.
        if (Build.TAGS?.contains("test-keys") == true) add(ThreatSignal("ROOT_TEST_KEYS", SecuritySeverity.HIGH))
        // Two CRITICAL hits weigh 120, which is clamped to a score of 0; a single CRITICAL already
        // makes DefaultRuntimeTrustPolicy restrict execution.
        if (rootPackages.any { isInstalled(it) }) add(ThreatSignal("ROOT_MANAGER_APP", SecuritySeverity.CRITICAL))
    }

    /**
     * Flags 0 make this a bare presence check. Only NameNotFoundException means absent; any other
     * exception propagates out of detect.
     */
    private fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
