/*
 * Runs the next pending job through the container's job coordinator and times the call with the
 * wall clock. It records a CHK-06 diagnostic trace under the JOB_ASSIGNED source. Both outcomes
 * log and record the elapsed time, and only failure adds the exception message as extra.
 */
package com.galriren.momoassistant.core.di

import android.util.Log
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource

/**
 * CHK-06 — exécute le prochain job en attente dès son assignation, puis trace
 * la durée et le résultat (OK / FAILED) dans le diagnostic.
 */
suspend fun runPendingJobOnAssigned(container: AppContainer) {
    // Taken before the call so both branches measure the whole attempt, e.g. start 1500 and end
    // 1820 give durationMs 320.
    val startedAt = System.currentTimeMillis()
    Log.i("AppContainer", "CHK-06 onJobAssigned received — invoking executeNextPendingJob()")
    try {
        // The returned value is not checked, so OK is recorded whether or not a job actually ran.
        container.jobExecutionCoordinator.executeNextPendingJob()
        val durationMs = System.currentTimeMillis() - startedAt
        Log.i("AppContainer", "CHK-06 onJobAssigned OK durationMs=$durationMs")
        container.diagnosticTraceStore.record(
            checkpoint = "CHK-06",
            source = DiagnosticSource.JOB_ASSIGNED,
            outcome = "OK",
            durationMs = durationMs
        )
    } catch (e: Exception) {
        val durationMs = System.currentTimeMillis() - startedAt
        Log.w("AppContainer", "CHK-06 onJobAssigned FAILED durationMs=$durationMs: ${e.message}")
        Log.w("AppContainer", "onJobAssigned → executeNextPendingJob failed: ${e.message}")
        container.diagnosticTraceStore.record(
            checkpoint = "CHK-06",
            source = DiagnosticSource.JOB_ASSIGNED,
            outcome = "FAILED",
            durationMs = durationMs,
            extra = mapOf("error" to e.message)
        )
    }
}
