/*
 * Wires the runtime destination. Thirteen runtime, USSD, preference and repository collaborators
 * held by the class pass unchanged into RuntimeViewModelFactory, which supplies the
 * RuntimeViewModel the screen works with. Two callbacks leave the screen: one pops back, and one
 * pushes the diagnostics route. Diagnostics opened from here therefore sits above this entry on
 * the back stack, and popping it leads back here.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.data.local.prefs.LastBalanceSnapshotPrefs
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.presentation.runtime.RuntimeScreen
import com.galriren.momoassistant.presentation.runtime.RuntimeViewModel
import com.galriren.momoassistant.presentation.runtime.RuntimeViewModelFactory
import com.galriren.momoassistant.runtime.v2.BootstrapOrchestrator
import com.galriren.momoassistant.runtime.v2.JobDispatcher
import com.galriren.momoassistant.runtime.v2.JobExecutionCoordinator
import com.galriren.momoassistant.runtime.v2.RuntimeConfigService
import com.galriren.momoassistant.runtime.v2.RuntimeV2HeartbeatScheduler
import com.galriren.momoassistant.runtime.v2.RuntimeWebSocketClient
import com.galriren.momoassistant.runtime.v2.engine.ussd.UssdExecutionEngine
import com.galriren.momoassistant.runtime.v2.session.ExecutionSessionManager

internal class RuntimeScreenContent(
    private val runtimeDeviceRepository: RuntimeDeviceRepository,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
    private val lastBalanceSnapshotPrefs: LastBalanceSnapshotPrefs,
    private val bootstrapOrchestrator: BootstrapOrchestrator,
    private val runtimeWebSocketClient: RuntimeWebSocketClient,
    private val runtimeConfigService: RuntimeConfigService,
    private val runtimeV2HeartbeatScheduler: RuntimeV2HeartbeatScheduler,
    private val jobDispatcher: JobDispatcher,
    private val executionSessionManager: ExecutionSessionManager,
    private val ussdExecutionEngine: UssdExecutionEngine,
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdProviderRegistry: UssdProviderRegistry,
    private val jobExecutionCoordinator: JobExecutionCoordinator,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // Every collaborator is forwarded by name with no transformation. Adding a dependency to
        // the view model means adding it to both this constructor and this factory call. Because
        // the factory is consulted only when the store holds no RuntimeViewModel yet, the model
        // keeps the instances bound at its first creation, even if this class is later built with
        // different ones.
        val factory = RuntimeViewModelFactory(
            runtimeDeviceRepository = runtimeDeviceRepository,
            runtimeDevicePrefs = runtimeDevicePrefs,
            lastBalanceSnapshotPrefs = lastBalanceSnapshotPrefs,
            bootstrapOrchestrator = bootstrapOrchestrator,
            runtimeWebSocketClient = runtimeWebSocketClient,
            runtimeConfigService = runtimeConfigService,
            runtimeV2HeartbeatScheduler = runtimeV2HeartbeatScheduler,
            jobDispatcher = jobDispatcher,
            executionSessionManager = executionSessionManager,
            ussdExecutionEngine = ussdExecutionEngine,
            networkProfileRepository = networkProfileRepository,
            ussdProviderRegistry = ussdProviderRegistry,
            jobExecutionCoordinator = jobExecutionCoordinator
        )
        // Recompositions of this destination reuse the stored instance rather than building a
        // fresh model from the factory.
        val viewModel: RuntimeViewModel = viewModel(factory = factory)
        val onNavigateBack: () -> Unit = {
            navController.popBackStack()
        }
        // Navigating pushes a new entry without removing this one. The runtime destination and its
        // view model therefore stay on the back stack while diagnostics is shown.
        val onNavigateToDiagnostics: () -> Unit = {
            navController.navigate(Screen.RuntimeDiagnostics.route)
        }
        RuntimeScreen(
            viewModel = viewModel,
            onNavigateBack = onNavigateBack,
            onNavigateToDiagnostics = onNavigateToDiagnostics
        )
    }
}
