/*
 * Builds one JSON object per security event, adds whatever owner, user and device context can be
 * read, then writes it as a single line to logcat at warning level and appends it to a file in the
 * app's private files directory. Each context lookup is wrapped on its own, so a failing
 * repository only drops its own fields. File appends are serialized on the logger instance.
 */
package com.galriren.momoassistant.core.security.audit

import android.content.Context
import android.util.Log
import com.galriren.momoassistant.core.security.ClockService
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import org.json.JSONObject
import java.io.File

/**
 * Journal d'audit de sécurité : chaque événement est enrichi (horodatage, propriétaire,
 * utilisateur, organisation, code appareil) puis écrit dans logcat et dans un fichier privé
 * de l'application. Ne lève jamais d'exception vers l'appelant.
 */
class SecurityAuditLogger(
    private val context: Context,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val runtimeDeviceRepository: RuntimeDeviceRepository,
    private val userRepository: UserRepository,
    private val clockService: ClockService,
) {
    /**
     * Rebuilt on every access, so it always resolves against the current context.filesDir.
     */
    private val auditFile: File get() = File(context.filesDir, FILE_NAME)

    suspend fun log(event: SecurityEvent) {
        try {
            val record = JSONObject()
                .put("timestamp", clockService.now())
                .put("eventType", event.eventType)
                .put("severity", event.severity.name)
                .put("metadata", JSONObject(event.metadata))
            // If the owner lookup fails or returns null, the organization, user and name fields
            // are all left out.
            runCatching { deviceOwnerRepository.getActiveOnce() }.getOrNull()?.let { owner ->
                record.put("organizationId", owner.organizationId)
                // userName is only looked up when the owner carries a non-null userId.
                owner.userId?.let { userId ->
                    record.put("userId", userId)
                    runCatching { userRepository.getById(userId) }.getOrNull()
                        ?.let { record.put("userName", it.displayName) }
                }
            }
            // A failure here only drops deviceCode; the fields already gathered are kept.
            runCatching { runtimeDeviceRepository.getCurrentOnce()?.deviceCode }.getOrNull()
                ?.let { record.put("deviceCode", it) }
            val line = record.toString()
            Log.w(TAG, line)
            // The lock stops lines from interleaving between concurrent calls on this instance;
            // the newline keeps one record per line.
            synchronized(this) { auditFile.appendText(line + "\n") }
        } catch (e: Exception) {
            // Any failure, including the file write, is logged here and never reaches the caller.
            Log.e(TAG, "Échec de journalisation de l'événement ${event.eventType}", e)
        }
    }

    private companion object {
        const val TAG = "SecurityAudit"
        const val FILE_NAME = "security_audit.log"
    }
}
