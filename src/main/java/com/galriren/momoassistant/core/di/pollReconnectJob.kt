/*
 * Asks the job coordinator to run the next pending job after a reconnect, logging only when a job
 * ran, and logging a warning with the message alone on failure.
 */
package com.galriren.momoassistant.core.di

import android.util.Log

/**
 * Réclame le prochain job en attente après reconnexion WebSocket.
 */
suspend fun pollReconnectJob(container: AppContainer) {
    try {
        val executed = container.jobExecutionCoordinator.executeNextPendingJob()
        if (executed) {
            Log.i("AppContainer", "job réclamé au reconnect WebSocket")
        }
    } catch (e: Exception) {
        Log.w("AppContainer", "poll reconnect failed: ${e.message}")
    }
}
