package com.galriren.momoassistant.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.galriren.momoassistant.core.contact.ContactProfileHelper
import com.galriren.momoassistant.core.finance.balance.BalanceEngine
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationService
import com.galriren.momoassistant.core.finance.reservation.FundsReservationService
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.core.ussd.UssdDebugTrace
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.core.wallet.ActiveWalletContext
import com.galriren.momoassistant.data.local.dao.DiagnosticTraceDao
import com.galriren.momoassistant.data.local.prefs.LastBalanceSnapshotPrefs
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister
import com.galriren.momoassistant.data.local.prefs.PrivacyModePrefs
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.data.local.prefs.SilentModePrefs
import com.galriren.momoassistant.data.local.prefs.TransactionSafetyPrefs
import com.galriren.momoassistant.data.ussd.ConfirmationParserRegistry
import com.galriren.momoassistant.data.ussd.UssdResponseParserRegistry
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.CountryProfileRepository
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.ToolHistoryRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.repository.security.GatewayMigrationStore
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import com.galriren.momoassistant.domain.usecase.AssignDeviceOwnerUseCase
import com.galriren.momoassistant.domain.usecase.CompleteOnboardingUseCase
import com.galriren.momoassistant.domain.usecase.CreateUserUseCase
import com.galriren.momoassistant.domain.usecase.DetectExternalTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.DetectIncomingTransfersUseCase
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionUseCase
import com.galriren.momoassistant.domain.usecase.ExportTransactionPdfUseCase
import com.galriren.momoassistant.domain.usecase.GetActiveNetworkProfilesUseCase
import com.galriren.momoassistant.domain.usecase.GetCurrentProfileUseCase
import com.galriren.momoassistant.domain.usecase.LearnContactFromTransactionUseCase
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.ResolveSimCarrierKeywordUseCase
import com.galriren.momoassistant.domain.usecase.backup.BackupValidationUseCase
import com.galriren.momoassistant.domain.usecase.backup.DatabaseBackupUseCase
import com.galriren.momoassistant.domain.usecase.backup.RestoreDatabaseUseCase
import com.galriren.momoassistant.domain.usecase.security.ConfigureAgentAccessPinUseCase
import com.galriren.momoassistant.domain.usecase.security.ConfigurePinUseCase
import com.galriren.momoassistant.domain.usecase.security.MigrateToGatewayKeystoreUseCase
import com.galriren.momoassistant.domain.usecase.security.VerifyAgentAccessPinUseCase
import com.galriren.momoassistant.runtime.v2.BootstrapOrchestrator
import com.galriren.momoassistant.runtime.v2.JobDispatcher
import com.galriren.momoassistant.runtime.v2.JobExecutionCoordinator
import com.galriren.momoassistant.runtime.v2.RuntimeConfigService
import com.galriren.momoassistant.runtime.v2.RuntimeDiagnostics
import com.galriren.momoassistant.runtime.v2.RuntimeV2HeartbeatScheduler
import com.galriren.momoassistant.runtime.v2.RuntimeWebSocketClient
import com.galriren.momoassistant.runtime.v2.engine.ussd.UssdExecutionEngine
import com.galriren.momoassistant.runtime.v2.session.ExecutionSessionManager
import com.galriren.momoassistant.service.accessibility.UssdSessionManager

/**
 * All dependencies arrive as parameters and are handed straight to the screens; only Splash gets
 * its view model from Hilt. A screen that needs a new dependency means a new parameter here and a
 * matching argument at the call site.
 */
@Composable
fun TgaNavGraph(
    navController: NavHostController,
    // Repositories / UseCases needed for screen VMs
    contactRepository: ContactRepository,
    transactionRepository: TransactionRepository,
    pinVaultRepository: PinVaultRepository,
    biometricAuthenticator: BiometricAuthenticator,
    configurePinUseCase: ConfigurePinUseCase,
    ussdProviderRegistry: UssdProviderRegistry,
    executeUssdTransactionUseCase: ExecuteUssdTransactionUseCase,
    ussdSessionManager: UssdSessionManager,
    ussdDebugTrace: UssdDebugTrace,
    simInfoProvider: SimInfoProvider,
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    simNetworkAssociationRepository: SimNetworkAssociationRepository,
    transactionSafetyPrefs: TransactionSafetyPrefs,
    networkProfilePrefs: NetworkProfilePrefs,
    silentModePrefs: SilentModePrefs,
    resolveSimCarrierKeywordUseCase: ResolveSimCarrierKeywordUseCase,
    fundsReservationService: FundsReservationService,
    balanceEngine: BalanceEngine,
    balanceSynchronizationService: BalanceSynchronizationService,
    contactProfileHelper: ContactProfileHelper,
    reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase,
    detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase,
    organizationRepository: OrganizationRepository,
    userRepository: UserRepository,
    deviceOwnerRepository: DeviceOwnerRepository,
    assignDeviceOwnerUseCase: AssignDeviceOwnerUseCase,
    createUserUseCase: CreateUserUseCase,
    agentAccessPinRepository: AgentAccessPinRepository,
    configureAgentAccessPinUseCase: ConfigureAgentAccessPinUseCase,
    verifyAgentAccessPinUseCase: VerifyAgentAccessPinUseCase,
    biometricSessionRepository: BiometricSessionRepository,
    gatewayMigrationPrefs: GatewayMigrationStore,
    migrateToGatewayKeystoreUseCase: MigrateToGatewayKeystoreUseCase,
    runtimeDeviceRepository: RuntimeDeviceRepository,
    runtimeDevicePrefs: RuntimeDevicePrefs,
    lastBalanceSnapshotPrefs: LastBalanceSnapshotPrefs,
    toolHistoryRepository: ToolHistoryRepository,
    bootstrapOrchestrator: BootstrapOrchestrator,
    runtimeWebSocketClient: RuntimeWebSocketClient,
    runtimeConfigService: RuntimeConfigService,
    runtimeDiagnostics: RuntimeDiagnostics,
    runtimeV2HeartbeatScheduler: RuntimeV2HeartbeatScheduler,
    jobDispatcher: JobDispatcher,
    executionSessionManager: ExecutionSessionManager,
    ussdExecutionEngine: UssdExecutionEngine,
    jobExecutionCoordinator: JobExecutionCoordinator,
    exportTransactionPdfUseCase: ExportTransactionPdfUseCase,
    onboardingPrefs: OnboardingStepPersister,
    stationRepository: StationRepository,
    completeOnboardingUseCase: CompleteOnboardingUseCase,
    countryProfileRepository: CountryProfileRepository,
    getCurrentProfileUseCase: GetCurrentProfileUseCase,
    deviceTrustService: DeviceTrustService,
    privacyModePrefs: PrivacyModePrefs,
    activeWalletProfileRepository: ActiveWalletProfileRepository,
    activeWalletContext: ActiveWalletContext,
    getActiveNetworkProfilesUseCase: GetActiveNetworkProfilesUseCase,
    ussdResponseParserRegistry: UssdResponseParserRegistry,
    confirmationParserRegistry: ConfirmationParserRegistry,
    agentPermissionRepository: AgentPermissionRepository,
    databaseBackupUseCase: DatabaseBackupUseCase,
    backupValidationUseCase: BackupValidationUseCase,
    restoreDatabaseUseCase: RestoreDatabaseUseCase,
    diagnosticTraceDao: DiagnosticTraceDao
) {
    // Every launch starts at Splash. The stack holds only what Splash and the login or PIN flow
    // chose to leave on it.
    NavHost(navController = navController, startDestination = Screen.Splash.route) {

        // ── Splash ────────────────────────────────────────────────
        composable(Screen.Splash.route) {
            // hiltViewModel() scopes this view model to the Splash back stack entry. Every exit
            // below pops that entry, so the view model is cleared as soon as Splash hands off.
            val vm: SplashViewModel = hiltViewModel()
            // Exactly one of the three callbacks is expected to fire. Each one replaces Splash
            // rather than adding to the stack on top of it.
            SplashScreen(
                viewModel = vm,
                onNeedsOnboarding = {
                    navController.navigate(Screen.DeviceLogin.route) {
                        // Splash is removed with inclusive = true, so Back from the next screen
                        // leaves the app instead of returning to Splash and running its routing
                        // checks again. The same applies to the two branches below.
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNeedsPinSetup = {
                    navController.navigate(Screen.PinSetup.route) {
                        // PIN setup replaces Splash, so completing or leaving it never lands back
                        // on Splash.
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onSessionActive = {
                    navController.navigate(Screen.Dashboard.route) {
                        // An active session goes straight to the Dashboard, and Splash is dropped
                        // from the stack.
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                }
            )
        }

        // ── Setup (on_boarding / PIN) ─────────────────────────────────────────────
        composable(
            route = Screen.DeviceLogin.route,
            arguments = listOf(
                navArgument("forceShow") { type = NavType.BoolType; defaultValue = false }
            )
        ) { backStackEntry ->
            DeviceLoginScreen(
                forceShow = backStackEntry.arguments?.getBoolean("forceShow") ?: false,
                organizationRepository = organizationRepository,
                userRepository = userRepository,
                deviceOwnerRepository = deviceOwnerRepository,
                assignDeviceOwnerUseCase = assignDeviceOwnerUseCase,
                createUserUseCase = createUserUseCase,
                completeOnboardingUseCase = completeOnboardingUseCase,
                agentAccessPinRepository = agentAccessPinRepository,
                configureAgentAccessPinUseCase = configureAgentAccessPinUseCase,
                verifyAgentAccessPinUseCase = verifyAgentAccessPinUseCase,
                biometricSessionRepository = biometricSessionRepository,
                onboardingPrefs = onboardingPrefs,
                stationRepository = stationRepository,
                simInfoProvider = simInfoProvider,
                countryProfileRepository = countryProfileRepository,
                onNavigateAfterRegistration = { destination ->
                    when (destination) {
                        "home" -> navController.navigate(Screen.Dashboard.route) {
                            // Only the exact string "home" leads to the Dashboard.
                            popUpTo(Screen.DeviceLogin.route) { inclusive = true }
                        }

                        else -> navController.navigate(Screen.PinSetup.route) {
                            // Any other destination value, including an unexpected one, falls
                            // through to PIN setup. In both branches DeviceLogin is removed, so
                            // Back never returns to registration.
                            popUpTo(Screen.DeviceLogin.route) { inclusive = true }
                        }
                    }
                }
            )
        }

        // ── Dashboard ─────────────────────────────────────────────────────────────
        composable(Screen.Dashboard.route) {
            // The cash-in shortcut passes -1L as repeatFromId. That is the same value the
            // TransactionForm route declares as its default, so the form treats it as having no
            // source transaction and is seeded only with the amount.
            DashboardScreen(
                transactionRepository = transactionRepository,
                activeWalletProfileRepository = activeWalletProfileRepository,
                activeWalletContext = activeWalletContext,
                simInfoProvider = simInfoProvider,
                deviceOwnerRepository = deviceOwnerRepository,
                userRepository = userRepository,
                gatewayMigrationPrefs = gatewayMigrationPrefs,
                migrateToGatewayKeystoreUseCase = migrateToGatewayKeystoreUseCase,
                deviceTrustService = deviceTrustService,
                privacyModePrefs = privacyModePrefs,
                balanceSynchronizationService = balanceSynchronizationService,
                onCashIn = { type, amount ->
                    navController.navigate(
                        Screen.TransactionForm.createRoute(
                            type.name, -1L, amount
                        )
                    )
                },
                onLogoutRequested = {
                    navController.navigate(Screen.DeviceLogin.route) {
                        // Logout clears the Dashboard entry itself, so Back from DeviceLogin
                        // cannot reach the dashboard again without logging in.
                        popUpTo(Screen.Dashboard.route) { inclusive = true }
                        // launchSingleTop keeps a repeated logout callback from stacking a second
                        // DeviceLogin entry on top of the first.
                        launchSingleTop = true
                    }
                }
            )
        }

        // ── Trust Engine: Device Trust Detail ───────────────────────────────
        composable(Screen.DeviceTrustDetail.route) {
            // Back simply pops this entry. popBackStack returns false and leaves the stack
            // unchanged if nothing can be popped.
            DeviceTrustDetailScreen(
                deviceTrustService = deviceTrustService,
                onNavigateBack    = { navController.popBackStack() }
            )
        }

        // ── Tool History ──────────────────────────────────────────────────────
        composable(Screen.AgentTools.route) {
            // Shows the tool history held by toolHistoryRepository, and Back pops this entry.
            AgentToolsScreen(
                toolHistoryRepository = toolHistoryRepository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Contacts ──────────────────────────────────────────────────────────────
        composable(Screen.Contacts.route) {
            // Referenced by its full package name because this file has no import for it. This
            // destination takes no back callback, unlike most screens here.
            com.galriren.momoassistant.presentation.screen.contact.ContactGroupScreen(
                contactRepository = contactRepository,
                transactionRepository = transactionRepository
            )
        }

        // ── History ───────────────────────────────────────────────────────────────
        composable(Screen.History.route) {
            // Repeating passes the stored transaction id as repeatFromId together with its type
            // name. The form reads both from the route, and a missing repeatFromId reaches the
            // form as -1L.
            HistoryScreen(
                transactionRepository = transactionRepository,
                exportTransactionPdfUseCase = exportTransactionPdfUseCase,
                onRepeatTransaction = { transaction ->
                    navController.navigate(
                        Screen.TransactionForm.createRoute(
                            transactionType = transaction.type.name,
                            repeatFromId = transaction.id
                        )
                    )
                },
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Settings ──────────────────────────────────────────────────────────────
        composable(Screen.Settings.route) {
            // onNavigate forwards any route string unchanged. It must match a destination declared
            // in this graph, otherwise NavController.navigate throws IllegalArgumentException.
            SettingsScreen(
                pinVaultRepository = pinVaultRepository,
                activeWalletProfileRepository = activeWalletProfileRepository,
                biometricAuthenticator = biometricAuthenticator,
                getCurrentProfileUseCase = getCurrentProfileUseCase,
                networkProfileRepository = networkProfileRepository,
                ussdFlowConfigRepository = ussdFlowConfigRepository,
                simNetworkAssociationRepository = simNetworkAssociationRepository,
                transactionRepository = transactionRepository,
                silentModePrefs = silentModePrefs,
                privacyModePrefs = privacyModePrefs,
                contactProfileHelper = contactProfileHelper,
                reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
                detectIncomingTransfersUseCase = detectIncomingTransfersUseCase,
                detectExternalTransactionsUseCase = detectExternalTransactionsUseCase,
                onNavigate = { route -> navController.navigate(route) }
            )
        }

        // ── Agent Audit ──────────────────────────────────────────────────────
        composable(Screen.AgentAudit.route) {
            // Audit view built from transactions, users and organizations. Back returns to
            // whichever screen opened it.
            AgentAuditScreen(
                transactionRepository = transactionRepository,
                userRepository = userRepository,
                organizationRepository = organizationRepository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Runtime Gateway v2 ───────────────────────────────────────────────
        composable(Screen.Runtime.route) {
            // The runtime singletons are only passed through to this screen. Their lifetimes do
            // not follow this back stack entry, so leaving the screen does not stop them.
            RuntimeScreen(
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
                jobExecutionCoordinator = jobExecutionCoordinator,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToDiagnostics = { navController.navigate(Screen.RuntimeDiagnostics.route) }
            )
        }

        // ── Runtime Diagnostics ─────────────────────────────────────────────
        composable(Screen.RuntimeDiagnostics.route) {
            // Diagnostics is opened from the Runtime screen, so popping normally lands back there.
            RuntimeDiagnosticsScreen(
                diagnostics     = runtimeDiagnostics,
                onNavigateBack  = { navController.popBackStack() }
            )
        }

        // ── Station Management ────────────────────────────────────────────────
        composable(Screen.StationManagement.route) {
            // Station management reads stations, organizations, owners and users, and pops itself
            // on Back.
            StationManagementScreen(
                stationRepository      = stationRepository,
                organizationRepository = organizationRepository,
                deviceOwnerRepository  = deviceOwnerRepository,
                userRepository         = userRepository,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToUserManagement = { }
            )
        }

        // ── Backup & Restore ──────────────────────────────────────────────────
        composable(Screen.BackupRestore.route) {
            // Backup, validation and restore are three separate use cases. This screen receives
            // all of them and decides the order in which they run.
            BackupRestoreScreen(
                databaseBackupUseCase = databaseBackupUseCase,
                backupValidationUseCase = backupValidationUseCase,
                restoreDatabaseUseCase = restoreDatabaseUseCase,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── SIM Management ────────────────────────────────────────────────────────
        composable(Screen.SimManagement.route) {
            // SIM management works from the SIM info provider and the SIM-to-network associations,
            // and pops itself on Back.
            SimManagementScreen(
                simInfoProvider = simInfoProvider,
                networkProfileRepository = networkProfileRepository,
                simNetworkAssociationRepository = simNetworkAssociationRepository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Network Profiles ──────────────────────────────────────────────────────
        composable(Screen.NetworkProfiles.route) {
            // Network profiles also opens the USSD flow list, so popping from there returns here.
            NetworkProfilesScreen(
                networkProfileRepository = networkProfileRepository,
                networkProfilePrefs      = networkProfilePrefs,
                onNavigateBack           = { navController.popBackStack() },
                onNavigateToUssdFlows    = { navController.navigate(Screen.UssdFlows.route) },
                transactionSafetyPrefs   = transactionSafetyPrefs
            )
        }

        // ── USSD Flow Configurations ─────────────────────────────────────────────
        // Lists known transaction types; tapping a row opens the per-flow editor.
        composable(Screen.UssdFlows.route) {
            // This screen gets the NavController itself rather than a callback, so it builds the
            // editor route on its own. That route must supply a Long networkProfileId and a String
            // transactionType, as declared on the editor destination below.
            UssdFlowConfigsScreen(
                networkProfileRepository = networkProfileRepository,
                repository      = ussdFlowConfigRepository,
                navController   = navController,
                onNavigateBack  = { navController.popBackStack() }
            )
        }

        // ── USSD Flow Editor ─────────────────────────────────────────────────────
        // Edits one (networkProfileId, transactionType) pair; both route args are typed.
        composable(
            route     = Screen.UssdFlowEditor.route,
            arguments = listOf(
                navArgument("networkProfileId") { type = NavType.LongType },
                navArgument("transactionType")  { type = NavType.StringType }
            )
        ) { backStackEntry ->
            UssdFlowEditorScreen(
                networkProfileId         = backStackEntry.arguments?.getLong("networkProfileId") ?: 0L,
                transactionType          = backStackEntry.arguments?.getString("transactionType").orEmpty(),
                networkProfileRepository = networkProfileRepository,
                repository      = ussdFlowConfigRepository,
                executionEngine = ussdProviderRegistry,
                onNavigateBack  = { navController.popBackStack() }
            )
        }

        // ── PIN Setup ──────────────────────────────────────────────────────────
        composable(Screen.PinSetup.route) {
            // Uses configurePinUseCase and the active wallet profile repository; once setup
            // completes, the flow continues to the Dashboard.
            PinSetupScreen(
                configurePinUseCase = configurePinUseCase,
                activeWalletProfileRepository = activeWalletProfileRepository,
                onSetupComplete = {
                    navController.navigate(Screen.Dashboard.route) {
                        // PIN setup is removed once it completes, so Back from the Dashboard
                        // cannot reopen it. It is entered from both Splash and DeviceLogin, and
                        // those entries were already popped on the way here.
                        popUpTo(Screen.PinSetup.route) { inclusive = true }
                    }
                }
            )
        }

        // ── Transaction Form ──────────────────────────────────────────────────────
        composable(
            route = Screen.TransactionForm.route,
            arguments = listOf(
                navArgument("transactionType") { type = NavType.StringType },
                navArgument("repeatFromId")    { type = NavType.LongType; defaultValue = -1L },
                navArgument("seedAmount")      { type = NavType.FloatType; defaultValue = -1f }
            )
        ) { backStackEntry ->
            TransactionFormScreen(
                transactionType = backStackEntry.arguments?.getString("transactionType").orEmpty(),
                repeatFromId    = backStackEntry.arguments?.getLong("repeatFromId") ?: -1L,
                seedAmount      = backStackEntry.arguments?.getFloat("seedAmount") ?: -1f,
                ussdProviderRegistry = ussdProviderRegistry,
                executeUssdTransactionUseCase = executeUssdTransactionUseCase,
                transactionRepository = transactionRepository,
                contactRepository = contactRepository,
                getActiveNetworkProfilesUseCase = getActiveNetworkProfilesUseCase,
                activeWalletContext = activeWalletContext,
                networkProfilePrefs = networkProfilePrefs,
                transactionSafetyPrefs = transactionSafetyPrefs,
                silentModePrefs = silentModePrefs,
                ussdSessionManager = ussdSessionManager,
                ussdDebugTrace = ussdDebugTrace,
                resolveSimCarrierKeywordUseCase = resolveSimCarrierKeywordUseCase,
                fundsReservationService = fundsReservationService,
                balanceEngine = balanceEngine,
                balanceSynchronizationService = balanceSynchronizationService,
                reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
                learnContactFromTransactionUseCase = learnContactFromTransactionUseCase,
                ussdResponseParserRegistry = ussdResponseParserRegistry,
                confirmationParserRegistry = confirmationParserRegistry,
                deviceOwnerRepository = deviceOwnerRepository,
                organizationRepository = organizationRepository,
                preFillContact = null,
                onNavigateBack = { navController.popBackStack() },
                onSuccess      = { navController.popBackStack() },
                onPickFromContacts = { country, operator, category ->
                    navController.navigate(Screen.ContactPicker.createRoute(country, operator, category))
                }
            )
        }

        // ── Contact Picker (bottom sheet) ─────────────────────────────────────────
        composable(
            route = Screen.ContactPicker.route,
            arguments = listOf(
                navArgument("country")  { type = NavType.StringType },
                navArgument("operator") { type = NavType.StringType },
                navArgument("types")    { type = NavType.StringType }
            )
        ) { backStackEntry ->
            ContactPickerSheet(
                country  = backStackEntry.arguments?.getString("country").orEmpty(),
                operator = backStackEntry.arguments?.getString("operator").orEmpty(),
                types    = backStackEntry.arguments?.getString("types").orEmpty(),
                contactRepository = contactRepository,
                transactionRepository = transactionRepository,
                onContactSelected = { _ ->
                    navController.popBackStack()
                },
                onDismiss = { navController.popBackStack() }
            )
        }
    }
}
