/*
 * Requests an integrity token with a fresh random nonce and waits up to ten seconds. A timeout, a
 * thrown exception, a failed task or an empty token all collapse into one MEDIUM
 * PLAY_INTEGRITY_UNAVAILABLE signal. A received token produces no signal, because its contents are
 * not inspected here.
 */
package com.galriren.momoassistant.core.security.detectors.integrity

import android.content.Context
import android.util.Base64
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.security.SecureRandom
import kotlin.coroutines.resume

/**
 * Demande un jeton Play Integrity. Le verdict ne se lit qu'après décodage côté serveur :
 * seul l'échec ou l'indisponibilité de la demande est signalé ici.
 */
class PlayIntegrityDetector(private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.PLAY_INTEGRITY

    override suspend fun detect(): List<ThreatSignal> {
        val outcome = try {
            // withTimeoutOrNull returns null on timeout; any late completion of the Play task is
            // then ignored by the isActive check.
            withTimeoutOrNull(TIMEOUT_MS) { requestToken() }
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A null outcome, a failure result or an empty token string all satisfy isNullOrEmpty.
        return if (outcome?.getOrNull()?.token().isNullOrEmpty()) {
            listOf(ThreatSignal("PLAY_INTEGRITY_UNAVAILABLE", SecuritySeverity.MEDIUM))
        } else emptyList()
    }

    private suspend fun requestToken(): Result<IntegrityTokenResponse> = suspendCancellableCoroutine { cont ->
        val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val request = IntegrityTokenRequest.builder()
            .setNonce(Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            .build()
        IntegrityManagerFactory.create(context.applicationContext)
            .requestIntegrityToken(request)
            .addOnCompleteListener(Runnable::run) { task ->
                if (cont.isActive) {
                    // A failed task that carries no exception still resumes with a failure, using
                    // a plain IllegalStateException.
                    cont.resume(if (task.isSuccessful) Result.success(task.result) else Result.failure(task.exception ?: IllegalStateException()))
                }
            }
    }

    private companion object {
        /**
         * Ten seconds, after which the request counts as unavailable.
         */
        const val TIMEOUT_MS = 10_000L
    }
}
