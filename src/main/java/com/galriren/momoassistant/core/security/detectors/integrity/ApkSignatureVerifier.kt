/*
 * Hashes each signing certificate of the installed package with SHA-256 and compares the uppercase
 * hex digests to an optional expected fingerprint. With no fingerprint configured, only a missing
 * certificate is reported. A mismatch is CRITICAL, which is enough for DefaultRuntimeTrustPolicy
 * to restrict execution.
 */
package com.galriren.momoassistant.core.security.detectors.integrity

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal
import java.security.MessageDigest

/**
 * Contrôle anti-altération de l'APK : certificat de signature absent, ou empreinte SHA-256
 * différente de [expectedSha256] lorsqu'une empreinte attendue est fournie.
 */
class ApkSignatureVerifier(
    private val context: Context,
    private val expectedSha256: String? = null,
) : ThreatDetector {
    override val detectorType = DetectorType.APK_SIGNATURE

    override suspend fun detect(): List<ThreatSignal> {
        // Each digest is a 64-character uppercase hex string with no separators.
        val digests = signatures().map { sha256(it.toByteArray()) }
        return when {
            digests.isEmpty() -> listOf(ThreatSignal("APK_SIGNATURE_MISSING", SecuritySeverity.HIGH))
            // Colons are stripped and case is ignored, so a colon-separated lowercase fingerprint
            // still matches; a match on any one certificate passes.
            expectedSha256 != null && digests.none { it.equals(expectedSha256.replace(":", ""), ignoreCase = true) } ->
                listOf(ThreatSignal("APK_SIGNATURE_MISMATCH", SecuritySeverity.CRITICAL))
            else -> emptyList()
        }
    }

    @Suppress("DEPRECATION")
    private fun signatures(): List<Signature> {
        val pm = context.packageManager
        // From API 28 onward, signingInfo is used: with several signers the current signers are
        // checked, otherwise the rotation history, which can also include earlier certificates.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?: return emptyList()
            (if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory)
                ?.toList().orEmpty()
        } else {
            // On older releases a null signatures array becomes empty, which leads to
            // APK_SIGNATURE_MISSING.
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.toList().orEmpty()
        }
    }

    /**
     * %02X formats each signed byte as two uppercase hex digits.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
}
