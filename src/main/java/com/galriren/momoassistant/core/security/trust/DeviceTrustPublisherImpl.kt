package com.galriren.momoassistant.core.security.trust

import android.util.Log
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.runtime.v2.BootstrapOrchestrator
import com.galriren.momoassistant.runtime.v2.DeviceTelemetryReader
import com.galriren.momoassistant.runtime.v2.HustlerPayV2ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Storm control for trust reports: a report is only published when the trust level changes,
 * new threats appear or the score moves by at least 10.
 */
class DeviceTrustPublisherImpl(
    private val v2ApiClient: HustlerPayV2ApiClient,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
    private val telemetryReader: DeviceTelemetryReader,
    private val scope: CoroutineScope
) : DeviceTrustPublisher {

    private var lastPublishedReport: DeviceTrustReport? = null

    override suspend fun publish(report: DeviceTrustReport) {
        // Significant when there is no earlier report, the level differs, a threat code not in the
        // last report appears, or the score moves by 10 or more. Removed threats alone do not
        // count. Example: last score 80, new 71 gives a gap of 9 and is skipped; 70 is published.
        val isSignificantChange = lastPublishedReport == null ||
                lastPublishedReport?.level != report.level ||
                (lastPublishedReport?.let { last -> report.activeThreats.map { it.code }.minus(last.activeThreats.map { it.code }.toSet()) }?.isNotEmpty() ?: report.activeThreats.isNotEmpty()) ||
                (abs((lastPublishedReport?.score ?: 100) - report.score) >= 10)

        if (!isSignificantChange) {
            Log.d("DeviceTrustPublisher", "Trust report change below threshold. Storm control skipped immediate publish.")
            return
        }

        // Stored only once the heartbeat is sent, so a report that was not sent is not taken as
        // published and later similar reports are sent again.
        val token = runtimeDevicePrefs.getJwtToken() ?: return
        val runtimeId = runtimeDevicePrefs.getRuntimeId() ?: return
        
        // publish returns without waiting for the heartbeat; a failed send is logged and leaves
        // the last published report as it was.
        scope.launch {
            try {
                v2ApiClient.sendHeartbeat(
                    deviceToken = token,
                    runtimeId = runtimeId,
                    agentVersion = BootstrapOrchestrator.AGENT_VERSION,
                    telemetry = telemetryReader.read(),
                    deviceTrustReport = report.heartbeatPayload
                )
                lastPublishedReport = report
                Log.i("DeviceTrustPublisher", "Published significant Device Trust update: score=${report.score} level=${report.level}")
            } catch (e: Exception) {
                Log.w("DeviceTrustPublisher", "Failed to publish Device Trust: ${e.message}")
            }
        }
    }
}
