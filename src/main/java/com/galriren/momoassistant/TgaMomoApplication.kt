/*
 * Builds the process-wide AppContainer in onCreate, then starts the parts that run without any
 * screen: connectivity observation, periodic balance sync and, once the device is bootstrapped,
 * the heartbeat and bootstrap resume. WorkManager reads workManagerConfiguration to get a worker
 * factory wired with use cases from that same container, so the container must exist before any
 * worker is created.
 */
package com.galriren.momoassistant

import android.app.Application
import androidx.work.Configuration
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.runtime.TgaRuntimeWorkerFactory

/**
 * Application : construit l'unique [AppContainer] (une seule base par process) et fournit à
 * WorkManager la fabrique des workers du projet.
 */
class TgaMomoApplication : Application(), Configuration.Provider {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Parties que rien d'autre ne démarre.
        container.networkConnectivityObserver.start()
        container.balanceSynchronizationScheduler.schedule()
        if (container.runtimeDevicePrefs.isBootstrapped()) {
            container.runtimeV2HeartbeatScheduler.schedule()
            container.bootstrapOrchestrator.resume()
        }
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(
                TgaRuntimeWorkerFactory(
                    container.reconcilePendingTransactionsUseCase,
                    container.detectIncomingTransfersUseCase,
                    container.detectExternalTransactionsUseCase,
                    container.bootstrapOrchestrator,
                    container.balanceSynchronizationService,
                ),
            )
            .build()
}
