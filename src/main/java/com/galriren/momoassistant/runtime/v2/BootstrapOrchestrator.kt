package com.galriren.momoassistant.runtime.v2

import android.os.Build
import android.util.Log
import com.galriren.momoassistant.core.security.trust.DeviceTrustReport
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.domain.model.RuntimeDevice
import com.galriren.momoassistant.domain.model.RuntimeStatus
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.domain.usecase.security.DeviceEnrollmentUseCase
import com.galriren.momoassistant.domain.usecase.security.DeviceRevocationUseCase
import com.galriren.momoassistant.domain.usecase.security.DeviceTrustAuditUseCase
import org.json.JSONObject

/**
 * Bootstrap du runtime v2 (connexion, identité, SIMs, configuration, WebSocket, jobs en attente),
 * heartbeat périodique et réinitialisation. Chaque étape est journalisée dans [diagnostics].
 */
class BootstrapOrchestrator(
    private val apiClient: HustlerPayV2ApiClient,
    private val simRegistrationService: SimRegistrationService,
    private val websocketClient: RuntimeWebSocketClient,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
    private val runtimeDeviceRepository: RuntimeDeviceRepository,
    private val simInfoProvider: SimInfoProvider,
    private val runtimeConfigService: RuntimeConfigService,
    eventDispatcher: WebSocketEventDispatcher,
    private val diagnostics: RuntimeDiagnostics,
    private val jobDispatcher: JobDispatcher,
    jobExecutionCoordinator: JobExecutionCoordinator,
    private val deviceTelemetryReader: DeviceTelemetryReader,
    private val deviceTrustService: DeviceTrustService,
    private val deviceTrustAuditUseCase: DeviceTrustAuditUseCase,
    private val jobQueue: ExecutionJobQueue,
    private val deviceEnrollmentUseCase: DeviceEnrollmentUseCase,
    private val deviceRevocationUseCase: DeviceRevocationUseCase,
) {
    private var lastAuditedReport: DeviceTrustReport? = null

    /** Bootstrap complet ; renvoie l'identité obtenue, ou l'erreur de l'étape qui a échoué. */
    suspend fun bootstrap(baseUrl: String, email: String, password: String): Result<HustlerPayV2ApiClient.BootstrapResult> {
        var step = "connexion"
        return try {
            // Adresse et identifiants précédents gardés tant que la connexion n'a pas réussi.
            val serverUrl = baseUrl.trim().trimEnd('/')
            val jwtToken = apiClient.login(email, password, serverUrl)
            runtimeDevicePrefs.setBaseUrl(serverUrl)
            runtimeDevicePrefs.saveCredentials(email, password)
            diagnostics.record("configuration", "OK", baseUrl)
            runtimeDevicePrefs.saveJwtToken(jwtToken)
            diagnostics.record(step, "OK", email)

            step = "bootstrap"
            val report = currentTrustReport()
            val identity = apiClient.bootstrap(AGENT_VERSION, deviceInfo(), deviceTelemetryReader.read(), report?.heartbeatPayload)
            runtimeDevicePrefs.saveV2Ids(identity.nodeId, identity.runtimeId, identity.token)
            deviceEnrollmentUseCase(identity.runtimeId)
            diagnostics.record(step, "OK", "nodeId=${identity.nodeId} runtimeId=${identity.runtimeId}")

            step = "appareil"
            val current = runtimeDeviceRepository.getCurrentOnce() ?: RuntimeDevice()
            runtimeDeviceRepository.save(
                current.copy(
                    deviceCode = current.deviceCode ?: identity.nodeId,
                    status = RuntimeStatus.REGISTERED,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            diagnostics.record(step, "OK", RuntimeStatus.REGISTERED.name)

            step = "SIMs"
            diagnostics.record(step, "OK", simRegistrationService.registerSims().toString())

            step = "configuration runtime"
            val config = runtimeConfigService.refresh()
            diagnostics.record(step, if (config != null) "OK" else "ABSENTE")

            step = "WebSocket"
            connectWebSocket(identity.token)
            diagnostics.record(step, "OK")

            step = "jobs"
            val added = jobDispatcher.drainPendingAssignments()
            diagnostics.record(step, "OK", "$added job(s) ajouté(s), ${jobQueue.jobs.value.size} en file")
            Result.success(identity)
        } catch (e: Exception) {
            Log.w(TAG, "Bootstrap échoué à l'étape $step : ${e.message}")
            diagnostics.record(step, "ERREUR", e.message ?: e.javaClass.simpleName)
            Result.failure(e)
        }
    }

    /** Reconnecte le WebSocket d'un runtime déjà initialisé (démarrage du process, reprise). */
    fun resume() {
        val token = runtimeDevicePrefs.getJwtToken() ?: return
        if (runtimeDevicePrefs.isBootstrapped() && !websocketClient.isConnected) connectWebSocket(token)
    }

    /** Heartbeat : présence, télémétrie et rapport de trust ; sur 401, nouvelle connexion et un seul nouvel essai. */
    suspend fun sendPeriodicHeartbeat() {
        val token = runtimeDevicePrefs.getJwtToken() ?: return
        val runtimeId = runtimeDevicePrefs.getRuntimeId() ?: return
        val payload = currentTrustReport()?.heartbeatPayload
        val telemetry = deviceTelemetryReader.read()
        var activeToken = token
        try {
            apiClient.sendHeartbeat(token, runtimeId, AGENT_VERSION, telemetry, payload)
        } catch (e: HustlerPayApiException) {
            if (e.statusCode != 401) throw e
            diagnostics.record("heartbeat", "401", "nouvelle connexion")
            activeToken = apiClient.loginAgain() ?: throw e
            apiClient.sendHeartbeat(activeToken, runtimeId, AGENT_VERSION, telemetry, payload)
            websocketClient.disconnect()
        }
        diagnostics.record("heartbeat", "OK", runtimeId)
        if (!websocketClient.isConnected) connectWebSocket(activeToken)
    }

    /** Oublie l'identité runtime et ferme le WebSocket. */
    suspend fun reset() {
        websocketClient.disconnect()
        runtimeDevicePrefs.getRuntimeId()?.let { deviceRevocationUseCase(it, reason = "Réinitialisation du runtime") }
        runtimeDevicePrefs.clearV2Data()
        runtimeConfigService.clear()
        runtimeDeviceRepository.getCurrentOnce()?.let {
            runtimeDeviceRepository.save(it.copy(status = RuntimeStatus.UNREGISTERED, updatedAt = System.currentTimeMillis()))
        }
        diagnostics.record("réinitialisation", "OK")
    }

    private fun connectWebSocket(token: String) {
        val url = apiClient.webSocketUrl() ?: return
        websocketClient.connect(url, token)
    }

    /** Rapport de trust courant ; audité quand il diffère du dernier audité. */
    private suspend fun currentTrustReport(): DeviceTrustReport? {
        val report = deviceTrustService.getCurrentReport() ?: return null
        val previous = lastAuditedReport
        if (previous == null || previous.level != report.level || previous.score != report.score ||
            previous.activeThreats.map { it.code }.toSet() != report.activeThreats.map { it.code }.toSet()
        ) {
            deviceTrustAuditUseCase.auditReportUpdated(old = previous, new = report)
            lastAuditedReport = report
        }
        return report
    }

    private fun deviceInfo(): JSONObject {
        val sims = (simInfoProvider.getAvailableSims() as? SimSelectionResult.Available)?.simCards.orEmpty()
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("simCount", sims.size)
    }

    companion object {
        const val AGENT_VERSION = "1.0.0-beta.1"
        private const val TAG = "BootstrapOrchestrator"
    }
}
