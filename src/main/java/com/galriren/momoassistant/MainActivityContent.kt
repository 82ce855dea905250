package com.galriren.momoassistant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.galriren.momoassistant.core.components.TgaBottomNavBar
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.core.theme.TgaMomoTheme
import com.galriren.momoassistant.presentation.components.LocalPrivacyMode
import com.galriren.momoassistant.presentation.navigation.Screen
import com.galriren.momoassistant.presentation.navigation.TgaNavGraph
import com.galriren.momoassistant.service.accessibility.UssdSessionState

/**
 * Composable content for [MainActivity].
 */
internal class MainActivityContent(
    private val container: AppContainer,
    private val activity: MainActivity,
    private val transactionInProgressStates: Set<UssdSessionState>,
) {
    /**
     * The operator lets the activity call an instance like a function. All Compose state is
     * remembered inside this call, so the instance itself holds only the injected dependencies.
     */
    @Composable
    operator fun invoke() {
        TgaMomoTheme {
            LaunchedEffect(Unit) {
                // Keyed on Unit, so this starts once when the content enters composition and is
                // not restarted on recomposition. Its coroutine is cancelled when the content
                // leaves composition.
                observeTransactionStates(container, transactionInProgressStates, activity)
            }

            // Remembered across recompositions so the back stack is kept while the theme or
            // privacy state changes.
            val navController = rememberNavController()

            // Observed as state so currentRoute, and the bottom bar choice that depends on it,
            // recompute on each navigation.
            val backStackEntry by navController.currentBackStackEntryAsState()
            // Null until the graph has a current destination. A null route matches neither hidden
            // route, so the bottom bar shows in that state.
            val currentRoute = backStackEntry?.destination?.route

            // Privacy mode state is provided via CompositionLocal to the whole tree.
            val isPrivacyMode = container.privacyModePrefs.isEnabled
                .collectAsState()

            // Reading .value here means a privacy toggle recomposes this provider, and every
            // reader of LocalPrivacyMode below updates without a parameter being passed down.
            // collectAsState() without an initial value needs isEnabled to be a StateFlow.
            CompositionLocalProvider(LocalPrivacyMode provides isPrivacyMode.value) {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        // Hide the bottom bar on the device login and agent tools routes.
                        val hideBottomBar = currentRoute == Screen.DeviceLogin.route ||
                            currentRoute == Screen.AgentTools.route
                        if (!hideBottomBar) {
                            // The bar and TgaNavGraph must share this controller so that tab taps
                            // move the graph shown in the Scaffold body.
                            TgaBottomNavBar(navController = navController)
                        }
                    },
                ) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) {
                        // Some argument names differ from the container properties they receive:
                        // responseParserRegistry and diagnosticTraceDao. When editing, go by the argument name.
                        TgaNavGraph(
                            navController = navController,
                            contactRepository = container.contactRepository,
                            transactionRepository = container.transactionRepository,
                            pinVaultRepository = container.pinVaultRepository,
                            biometricAuthenticator = container.biometricAuthenticator,
                            configurePinUseCase = container.configurePinUseCase,
                            ussdProviderRegistry = container.ussdProviderRegistry,
                            executeUssdTransactionUseCase = container.executeUssdTransactionUseCase,
                            ussdSessionManager = container.ussdSessionManager,
                            ussdDebugTrace = container.ussdDebugTrace,
                            simInfoProvider = container.simInfoProvider,
                            networkProfileRepository = container.networkProfileRepository,
                            ussdFlowConfigRepository = container.ussdFlowConfigRepository,
                            simNetworkAssociationRepository = container.simNetworkAssociationRepository,
                            transactionSafetyPrefs = container.transactionSafetyPrefs,
                            networkProfilePrefs = container.networkProfilePrefs,
                            silentModePrefs = container.silentModePrefs,
                            resolveSimCarrierKeywordUseCase = container.resolveSimCarrierKeywordUseCase,
                            fundsReservationService = container.fundsReservationService,
                            balanceEngine = container.balanceEngine,
                            balanceSynchronizationService = container.balanceSynchronizationService,
                            contactProfileHelper = container.contactProfileHelper,
                            reconcilePendingTransactionsUseCase = container.reconcilePendingTransactionsUseCase,
                            learnContactFromTransactionUseCase = container.learnContactFromTransactionUseCase,
                            detectIncomingTransfersUseCase = container.detectIncomingTransfersUseCase,
                            detectExternalTransactionsUseCase = container.detectExternalTransactionsUseCase,
                            organizationRepository = container.organizationRepository,
                            userRepository = container.userRepository,
                            deviceOwnerRepository = container.deviceOwnerRepository,
                            assignDeviceOwnerUseCase = container.assignDeviceOwnerUseCase,
                            createUserUseCase = container.createUserUseCase,
                            agentAccessPinRepository = container.agentAccessPinRepository,
                            configureAgentAccessPinUseCase = container.configureAgentAccessPinUseCase,
                            verifyAgentAccessPinUseCase = container.verifyAgentAccessPinUseCase,
                            biometricSessionRepository = container.biometricSessionRepository,
                            gatewayMigrationPrefs = container.gatewayMigrationPrefs,
                            migrateToGatewayKeystoreUseCase = container.migrateToGatewayKeystoreUseCase,
                            runtimeDeviceRepository = container.runtimeDeviceRepository,
                            runtimeDevicePrefs = container.runtimeDevicePrefs,
                            lastBalanceSnapshotPrefs = container.lastBalanceSnapshotPrefs,
                            toolHistoryRepository = container.toolHistoryRepository,
                            bootstrapOrchestrator = container.bootstrapOrchestrator,
                            runtimeWebSocketClient = container.runtimeWebSocketClient,
                            runtimeConfigService = container.runtimeConfigService,
                            runtimeDiagnostics = container.runtimeDiagnostics,
                            runtimeV2HeartbeatScheduler = container.runtimeV2HeartbeatScheduler,
                            jobDispatcher = container.jobDispatcher,
                            executionSessionManager = container.executionSessionManager,
                            ussdExecutionEngine = container.ussdExecutionEngine,
                            jobExecutionCoordinator = container.jobExecutionCoordinator,
                            exportTransactionPdfUseCase = container.exportTransactionPdfUseCase,
                            onboardingPrefs = container.onboardingPrefs,
                            stationRepository = container.stationRepository,
                            completeOnboardingUseCase = container.completeOnboardingUseCase,
                            countryProfileRepository = container.countryProfileRepository,
                            getCurrentProfileUseCase = container.getCurrentProfileUseCase,
                            deviceTrustService = container.deviceTrustService,
                            privacyModePrefs = container.privacyModePrefs,
                            activeWalletProfileRepository = container.activeWalletProfileRepository,
                            activeWalletContext = container.activeWalletContext,
                            getActiveNetworkProfilesUseCase = container.getActiveNetworkProfilesUseCase,
                            responseParserRegistry = container.ussdResponseParserRegistry,
                            confirmationParserRegistry = container.confirmationParserRegistry,
                            agentPermissionRepository = container.agentPermissionRepository,
                            databaseBackupUseCase = container.databaseBackupUseCase,
                            backupValidationUseCase = container.backupValidationUseCase,
                            restoreDatabaseUseCase = container.restoreDatabaseUseCase,
                            diagnosticTraceDao = container.diagnosticTraceDaoInstance,
                        )
                    }
                }
            }
        }
    }
}
