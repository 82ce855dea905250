/*
 * Builds the app's Compose navigation graph. TgaNavGraph takes every repository, use case,
 * preference store and runtime service as a parameter and remembers a builder made from them.
 * NavHost runs that builder to declare the routes, and the graph opens on Splash. navGraph
 * registers one destination for each Screen route on a NavGraphBuilder; for most routes it creates
 * the screen's destination object once and calls it from the route's content lambda with the
 * current back stack entry. Dependencies flow only downward from the call site, and the one piece
 * of state every screen shares is the NavHostController, through whose navigate and popBackStack
 * calls all moves between screens happen.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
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
import com.galriren.momoassistant.presentation.permissions.AgentPermissionsScreen
import com.galriren.momoassistant.presentation.permissions.AgentPermissionsViewModel
import com.galriren.momoassistant.presentation.permissions.AgentPermissionsViewModelFactory
import com.galriren.momoassistant.presentation.settings.DiagnosticTracesScreen
import com.galriren.momoassistant.presentation.about.AboutScreen
import com.galriren.momoassistant.presentation.settings.UssdDebugScreen
import com.galriren.momoassistant.presentation.users.OrganizationsScreen
import com.galriren.momoassistant.presentation.users.UsersScreen
import com.galriren.momoassistant.presentation.users.UsersViewModel
import com.galriren.momoassistant.presentation.users.UsersViewModelFactory
import com.galriren.momoassistant.service.accessibility.UssdSessionManager

/**
 * All dependencies arrive as parameters and are handed straight to the screens; the graph itself is
 * declared by navGraph. A screen that needs a new dependency means a new parameter here and a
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
    responseParserRegistry: UssdResponseParserRegistry,
    confirmationParserRegistry: ConfirmationParserRegistry,
    agentPermissionRepository: AgentPermissionRepository,
    databaseBackupUseCase: DatabaseBackupUseCase,
    backupValidationUseCase: BackupValidationUseCase,
    restoreDatabaseUseCase: RestoreDatabaseUseCase,
    diagnosticTraceDao: DiagnosticTraceDao
) {
    // Every launch starts at Splash. The stack holds only what Splash and the login or PIN flow
    // chose to leave on it.
    // Le builder est gardé d'une recomposition à l'autre pour que le graphe ne soit pas reconstruit.
    val builder = remember(navController) {
        // NavGraphBuilderLambda gets the same dependencies as navGraph except the builder, and its
        // result goes to NavHost below as the builder. Because remember is keyed on navController
        // alone, a recomposition that passes new repository, use case or service instances with
        // the same controller keeps the instances captured at first composition. Only a different
        // navController produces a new builder and with it new destination objects.
        NavGraphBuilderLambda(
            navController = navController,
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
            onboardingStepPersister = onboardingPrefs,
            stationRepository = stationRepository,
            simInfoProvider = simInfoProvider,
            countryProfileRepository = countryProfileRepository,
            transactionRepository = transactionRepository,
            activeWalletProfileRepository = activeWalletProfileRepository,
            activeWalletContext = activeWalletContext,
            gatewayMigrationStore = gatewayMigrationPrefs,
            migrateToGatewayKeystoreUseCase = migrateToGatewayKeystoreUseCase,
            deviceTrustService = deviceTrustService,
            privacyModePrefs = privacyModePrefs,
            balanceSynchronizationService = balanceSynchronizationService,
            toolHistoryRepository = toolHistoryRepository,
            contactRepository = contactRepository,
            exportTransactionPdfUseCase = exportTransactionPdfUseCase,
            pinVaultRepository = pinVaultRepository,
            biometricAuthenticator = biometricAuthenticator,
            getCurrentProfileUseCase = getCurrentProfileUseCase,
            networkProfileRepository = networkProfileRepository,
            ussdFlowConfigRepository = ussdFlowConfigRepository,
            simNetworkAssociationRepository = simNetworkAssociationRepository,
            silentModePrefs = silentModePrefs,
            contactProfileHelper = contactProfileHelper,
            reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
            detectIncomingTransfersUseCase = detectIncomingTransfersUseCase,
            detectExternalTransactionsUseCase = detectExternalTransactionsUseCase,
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
            ussdProviderRegistry = ussdProviderRegistry,
            jobExecutionCoordinator = jobExecutionCoordinator,
            runtimeDiagnostics = runtimeDiagnostics,
            databaseBackupUseCase = databaseBackupUseCase,
            backupValidationUseCase = backupValidationUseCase,
            restoreDatabaseUseCase = restoreDatabaseUseCase,
            ussdSessionManager = ussdSessionManager,
            ussdDebugTrace = ussdDebugTrace,
            agentPermissionRepository = agentPermissionRepository,
            diagnosticTraceDao = diagnosticTraceDao,
            networkProfilePrefs = networkProfilePrefs,
            transactionSafetyPrefs = transactionSafetyPrefs,
            configurePinUseCase = configurePinUseCase,
            executeUssdTransactionUseCase = executeUssdTransactionUseCase,
            getActiveNetworkProfilesUseCase = getActiveNetworkProfilesUseCase,
            resolveSimCarrierKeywordUseCase = resolveSimCarrierKeywordUseCase,
            fundsReservationService = fundsReservationService,
            balanceEngine = balanceEngine,
            learnContactFromTransactionUseCase = learnContactFromTransactionUseCase,
            ussdResponseParserRegistry = responseParserRegistry,
            confirmationParserRegistry = confirmationParserRegistry,
        )
    }
    // Screen.Splash.route must equal the route that navGraph registers for Splash, since the graph
    // opens on that destination at every launch. The builder runs against the NavGraphBuilder that
    // NavHost supplies, so no destination is declared in TgaNavGraph itself.
    NavHost(navController = navController, startDestination = Screen.Splash.route, builder = builder)
}

/**
 * Declares every route on [builder]; each route's content comes from its piece
 * (`*Destination`, `*Composable`, `*Content`).
 */
fun navGraph(
    navController: NavHostController,
    organizationRepository: OrganizationRepository,
    userRepository: UserRepository,
    deviceOwnerRepository: DeviceOwnerRepository,
    assignDeviceOwnerUseCase: AssignDeviceOwnerUseCase,
    createUserUseCase: CreateUserUseCase,
    completeOnboardingUseCase: CompleteOnboardingUseCase,
    agentAccessPinRepository: AgentAccessPinRepository,
    configureAgentAccessPinUseCase: ConfigureAgentAccessPinUseCase,
    verifyAgentAccessPinUseCase: VerifyAgentAccessPinUseCase,
    biometricSessionRepository: BiometricSessionRepository,
    onboardingStepPersister: OnboardingStepPersister,
    stationRepository: StationRepository,
    simInfoProvider: SimInfoProvider,
    countryProfileRepository: CountryProfileRepository,
    transactionRepository: TransactionRepository,
    activeWalletProfileRepository: ActiveWalletProfileRepository,
    activeWalletContext: ActiveWalletContext,
    gatewayMigrationStore: GatewayMigrationStore,
    migrateToGatewayKeystoreUseCase: MigrateToGatewayKeystoreUseCase,
    deviceTrustService: DeviceTrustService,
    privacyModePrefs: PrivacyModePrefs,
    balanceSynchronizationService: BalanceSynchronizationService,
    toolHistoryRepository: ToolHistoryRepository,
    contactRepository: ContactRepository,
    exportTransactionPdfUseCase: ExportTransactionPdfUseCase,
    pinVaultRepository: PinVaultRepository,
    biometricAuthenticator: BiometricAuthenticator,
    getCurrentProfileUseCase: GetCurrentProfileUseCase,
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    simNetworkAssociationRepository: SimNetworkAssociationRepository,
    silentModePrefs: SilentModePrefs,
    contactProfileHelper: ContactProfileHelper,
    reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase,
    runtimeDeviceRepository: RuntimeDeviceRepository,
    runtimeDevicePrefs: RuntimeDevicePrefs,
    lastBalanceSnapshotPrefs: LastBalanceSnapshotPrefs,
    bootstrapOrchestrator: BootstrapOrchestrator,
    runtimeWebSocketClient: RuntimeWebSocketClient,
    runtimeConfigService: RuntimeConfigService,
    runtimeV2HeartbeatScheduler: RuntimeV2HeartbeatScheduler,
    jobDispatcher: JobDispatcher,
    executionSessionManager: ExecutionSessionManager,
    ussdExecutionEngine: UssdExecutionEngine,
    ussdProviderRegistry: UssdProviderRegistry,
    jobExecutionCoordinator: JobExecutionCoordinator,
    runtimeDiagnostics: RuntimeDiagnostics,
    databaseBackupUseCase: DatabaseBackupUseCase,
    backupValidationUseCase: BackupValidationUseCase,
    restoreDatabaseUseCase: RestoreDatabaseUseCase,
    ussdSessionManager: UssdSessionManager,
    ussdDebugTrace: UssdDebugTrace,
    agentPermissionRepository: AgentPermissionRepository,
    diagnosticTraceDao: DiagnosticTraceDao,
    networkProfilePrefs: NetworkProfilePrefs,
    transactionSafetyPrefs: TransactionSafetyPrefs,
    configurePinUseCase: ConfigurePinUseCase,
    executeUssdTransactionUseCase: ExecuteUssdTransactionUseCase,
    getActiveNetworkProfilesUseCase: GetActiveNetworkProfilesUseCase,
    resolveSimCarrierKeywordUseCase: ResolveSimCarrierKeywordUseCase,
    fundsReservationService: FundsReservationService,
    balanceEngine: BalanceEngine,
    learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase,
    ussdResponseParserRegistry: UssdResponseParserRegistry,
    confirmationParserRegistry: ConfirmationParserRegistry,
    builder: NavGraphBuilder,
) = with(builder) {

        // ── Splash ────────────────────────────────────────────────
        // Splash hands off once to DeviceLogin, which replaces it rather than adding to the stack
        // on top of it; DeviceLoginViewModel then picks the onboarding step or the PIN unlock.
        val splash = SplashDestination(navController)
        // SplashDestination is built once for each navGraph call, outside the content lambda, so
        // every visit to Splash reuses the same object and the same captured navController. The
        // lambda passes it the AnimatedContentScope (this) and the back stack entry. Most routes
        // below follow this pattern: build the object once, then call it for each entry.
        composable(Screen.Splash.route) { entry -> splash(this, entry) }

        // ── Setup (on_boarding / PIN) ─────────────────────────────────────────────
        val deviceLogin = NavGraphDeviceLoginContent(
            organizationRepository, userRepository, deviceOwnerRepository, assignDeviceOwnerUseCase,
            createUserUseCase, completeOnboardingUseCase, agentAccessPinRepository,
            configureAgentAccessPinUseCase, verifyAgentAccessPinUseCase, biometricSessionRepository,
            onboardingStepPersister, stationRepository, simInfoProvider, countryProfileRepository, navController,
        )
        // forceShow is a Boolean route argument, and the entry carries false whenever the
        // navigating route leaves it out. Because Content is called inside with(deviceLogin), it
        // resolves on the deviceLogin object, which already holds the fifteen onboarding, PIN and
        // station dependencies listed above. The entry, including forceShow, is all it receives
        // per visit.
        composable(
            route = Screen.DeviceLogin.route,
            arguments = listOf(
                navArgument("forceShow") { type = NavType.BoolType; defaultValue = false }
            )
        ) { backStackEntry -> with(deviceLogin) { Content(backStackEntry) } }

        // ── Dashboard ─────────────────────────────────────────────────────────────
        val dashboard = DashboardComposable(
            transactionRepository, activeWalletProfileRepository, activeWalletContext, simInfoProvider,
            deviceOwnerRepository, userRepository, gatewayMigrationStore, migrateToGatewayKeystoreUseCase,
            deviceTrustService, privacyModePrefs, balanceSynchronizationService, navController,
        )
        // with(dashboard) adds dashboard as a receiver, so invoke(entry) resolves on it while the
        // lambda's AnimatedContentScope stays in scope as well. The twelve constructor arguments,
        // including the gateway migration store and its use case, are captured once and shared by
        // every visit to this route.
        composable(Screen.Dashboard.route) { entry -> with(dashboard) { invoke(entry) } }

        // ── Trust Engine: Device Trust Detail ───────────────────────────────
        val deviceTrustDetail = DeviceTrustDetailComposable(deviceTrustService, navController)
        // About navigates here with the same Screen.DeviceTrustDetail.route string that registers
        // this destination, and no arguments are declared for it. That navigate call therefore
        // matches only while the route string holds no placeholders. deviceTrustService is the
        // same instance the Dashboard receives.
        composable(Screen.DeviceTrustDetail.route) { entry -> with(deviceTrustDetail) { invoke(entry) } }

        // ── Tool History ──────────────────────────────────────────────────────
        val agentTools = AgentToolsComposable(toolHistoryRepository, navController)
        // Only the tool history repository and the controller reach this screen; it uses the same
        // build-once, invoke-per-entry pattern as the Dashboard.
        composable(Screen.AgentTools.route) { entry -> with(agentTools) { invoke(entry) } }

        // ── Contacts ──────────────────────────────────────────────────────────────
        val contacts = ContactsComposable(contactRepository, transactionRepository)
        // ContactsComposable is built without the navController, unlike most destinations here.
        // Both repositories are the same instances the Contact Picker route below receives.
        composable(Screen.Contacts.route) { entry -> with(contacts) { invoke(entry) } }

        // ── History ───────────────────────────────────────────────────────────────
        val history = HistoryDestination(transactionRepository, exportTransactionPdfUseCase, navController)
        // History shares transactionRepository with the Dashboard, Contacts, Settings and the
        // Transaction Form. exportTransactionPdfUseCase is handed to no other destination in this
        // graph.
        composable(Screen.History.route) { entry -> history(this, entry) }

        // ── Settings ──────────────────────────────────────────────────────────────
        // Each route Settings navigates to must match a destination declared in this graph,
        // otherwise NavController.navigate throws IllegalArgumentException.
        val settings = SettingsDestination(
            pinVaultRepository, activeWalletProfileRepository, biometricAuthenticator, getCurrentProfileUseCase,
            navController, networkProfileRepository, ussdFlowConfigRepository, simNetworkAssociationRepository,
            transactionRepository, silentModePrefs, privacyModePrefs, contactProfileHelper,
            reconcilePendingTransactionsUseCase, detectIncomingTransfersUseCase, detectExternalTransactionsUseCase,
        )
        // settings is called with the AnimatedContentScope and entry, in the same way as Splash.
        // Of its fifteen dependencies, detectIncomingTransfersUseCase and
        // detectExternalTransactionsUseCase reach no other route, while
        // reconcilePendingTransactionsUseCase is also passed to the Transaction Form.
        composable(Screen.Settings.route) { entry -> settings(this, entry) }

        // ── Agent Audit ──────────────────────────────────────────────────────
        // Audit view built from transactions, users and organizations. Back returns to
        // whichever screen opened it.
        val agentAudit = AgentAuditDestination(transactionRepository, userRepository, organizationRepository, navController)
        // agentAudit is built once from the transaction, user and organization repositories and
        // the controller. It is called with the scope and entry, like Splash, History and
        // Settings.
        composable(Screen.AgentAudit.route) { entry -> agentAudit(this, entry) }

        // ── Runtime Gateway v2 ───────────────────────────────────────────────
        // The runtime singletons are only passed through to this screen. Their lifetimes do
        // not follow this back stack entry, so leaving the screen does not stop them.
        val runtime = RuntimeScreenContent(
            runtimeDeviceRepository, runtimeDevicePrefs, lastBalanceSnapshotPrefs, bootstrapOrchestrator,
            runtimeWebSocketClient, runtimeConfigService, runtimeV2HeartbeatScheduler, jobDispatcher,
            executionSessionManager, ussdExecutionEngine, networkProfileRepository, ussdProviderRegistry,
            jobExecutionCoordinator, navController,
        )
        // networkProfileRepository and ussdProviderRegistry here are the same instances passed to
        // the USSD flow screens and the Transaction Form, so all of those routes work against one
        // set of profiles and providers.
        composable(Screen.Runtime.route) { entry -> runtime(this, entry) }

        // ── Runtime Diagnostics ─────────────────────────────────────────────
        // Diagnostics is opened from the Runtime screen, so popping normally lands back there.
        val runtimeDiagnosticsContent = RuntimeDiagnosticsScreenContent(runtimeDiagnostics, navController)
        // runtimeDiagnostics is passed only to this destination; RuntimeScreenContent above is
        // built without it.
        composable(Screen.RuntimeDiagnostics.route) { entry -> runtimeDiagnosticsContent(this, entry) }

        // ── Station Management ────────────────────────────────────────────────
        val stations = StationManagementScreenContent(
            stationRepository, organizationRepository, deviceOwnerRepository, userRepository, navController,
        )
        // stationRepository is the same instance the DeviceLogin setup content received. Station
        // management also gets the organization, device-owner and user repositories that the Users
        // routes use.
        composable(Screen.StationManagement.route) { entry -> stations(this, entry) }

        // ── Backup & Restore ──────────────────────────────────────────────────
        val backup = BackupRestoreScreenContent(
            databaseBackupUseCase, backupValidationUseCase, restoreDatabaseUseCase, navController,
        )
        // The backup, validation and restore use cases reach no other route in this graph; only
        // the controller is shared with other screens.
        composable(Screen.BackupRestore.route) { entry -> backup(this, entry) }

        // ── SIM Management ────────────────────────────────────────────────────────
        composable(
            Screen.SimManagement.route,
            content = SimManagementComposable(
                simInfoProvider, networkProfileRepository, simNetworkAssociationRepository, navController,
            ),
        )

        // ── Network Profiles ──────────────────────────────────────────────────────
        composable(
            Screen.NetworkProfiles.route,
            content = NetworkProfilesComposable(
                networkProfileRepository, networkProfilePrefs, navController, transactionSafetyPrefs,
            ),
        )

        // ── USSD Flow Configurations ─────────────────────────────────────────────
        // Lists known transaction types; tapping a row opens the per-flow editor.
        composable(
            Screen.UssdFlows.route,
            content = UssdFlowsComposable(networkProfileRepository, ussdFlowConfigRepository, navController),
        )

        // ── USSD Flow Editor ─────────────────────────────────────────────────────
        // Edits one (networkProfileId, transactionType) pair; both route args are typed.
        composable(
            route     = Screen.UssdFlowEditor.route,
            arguments = listOf(
                navArgument("networkProfileId") { type = NavType.LongType },
                navArgument("transactionType")  { type = NavType.StringType }
            ),
            content = UssdFlowEditorComposable(
                networkProfileRepository, ussdFlowConfigRepository, ussdProviderRegistry, navController,
            ),
        )

        // ── PIN Setup ──────────────────────────────────────────────────────────
        // Opened from Settings; success and back both pop it.
        val pinSetup = NavGraphPinSetupContent(configurePinUseCase, activeWalletProfileRepository, navController)
        // configurePinUseCase goes to no other destination in this graph.
        // activeWalletProfileRepository is the same instance the Dashboard and Settings receive.
        composable(Screen.PinSetup.route) { entry -> with(pinSetup) { Content(entry) } }

        // ── Transaction Form ──────────────────────────────────────────────────────
        val transactionForm = TransactionFormDestination(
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
            navController = navController,
        )
        // transactionType is required and has no default, so a route without it does not match
        // this destination. repeatFromId and seedAmount are optional and reach the entry as -1L
        // and -1f when the caller leaves them out. The transactionForm object, built once with
        // twenty-two dependencies, reads them from backStackEntry. seedAmount is a Float argument,
        // so a value in the route is parsed as a Float.
        composable(
            route = Screen.TransactionForm.route,
            arguments = listOf(
                navArgument("transactionType") { type = NavType.StringType },
                navArgument("repeatFromId")    { type = NavType.LongType; defaultValue = -1L },
                navArgument("seedAmount")      { type = NavType.FloatType; defaultValue = -1f }
            )
        ) { backStackEntry -> transactionForm(this, backStackEntry) }

        // ── Contact Picker (bottom sheet) ─────────────────────────────────────────
        // The three filters are optional: a missing one reaches the picker as null.
        val contactPicker = ContactPickerDestination(contactRepository, transactionRepository, navController)
        // types is declared as one nullable string, not a list, so any set of types must travel
        // packed into that single string. All three filters are StringType and are therefore never
        // parsed into other types here.
        composable(
            route = Screen.ContactPicker.route,
            arguments = listOf(
                navArgument("country")  { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("operator") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("types")    { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) { backStackEntry -> contactPicker(this, backStackEntry) }

        // ── Users / agent permissions ──────────────────────────────────────────
        composable(Screen.Users.route) {
            // viewModel() scopes UsersViewModel to this route's back stack entry. The factory
            // built on each recomposition is used only when no instance exists yet, so
            // recomposition keeps the same view model. A new one is created after the entry is
            // popped and the route is opened again.
            val vm: UsersViewModel = viewModel(
                factory = UsersViewModelFactory(userRepository, organizationRepository, createUserUseCase, deviceOwnerRepository),
            )
            // onOpenPermissions builds the AgentPermissions route from the tapped user's id. That
            // destination declares the id as a required Long argument. Back pops the Users entry
            // itself.
            UsersScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
                onOpenPermissions = { user -> navController.navigate(Screen.AgentPermissions.createRoute(user.id)) },
            )
        }
        // userId has no default, so this destination only matches routes that carry it. The value
        // is read only when the view model is first created for an entry, and the 0L fallback
        // applies only when the entry has no arguments bundle. Each AgentPermissions entry gets
        // its own view model, because viewModel() scopes instances per back stack entry.
        composable(
            route = Screen.AgentPermissions.route,
            arguments = listOf(navArgument("userId") { type = NavType.LongType }),
        ) { backStackEntry ->
            val vm: AgentPermissionsViewModel = viewModel(
                factory = AgentPermissionsViewModelFactory(
                    backStackEntry.arguments?.getLong("userId") ?: 0L, agentPermissionRepository, userRepository,
                ),
            )
            // Back pops this entry, which returns to Users when the screen was opened through
            // onOpenPermissions.
            AgentPermissionsScreen(viewModel = vm, onBack = { navController.popBackStack() })
        }

        // ── Organisations, USSD debug, diagnostic traces ───────────────────────
        composable(Screen.Organizations.route) {
            // OrganizationsScreen receives organizationRepository directly instead of a factory.
            // Like the other screens in this group, its back action is a plain popBackStack.
            OrganizationsScreen(organizationRepository = organizationRepository, onBack = { navController.popBackStack() })
        }
        // This route and the following ones are declared inline, with no destination object built
        // ahead of them.
        composable(Screen.UssdDebug.route) {
            // ussdDebugTrace is the same instance handed to the Transaction Form, so both routes
            // share one trace object.
            UssdDebugScreen(ussdDebugTrace = ussdDebugTrace, onBack = { navController.popBackStack() })
        }
        // This is the only route that receives a DAO rather than a repository or use case.
        composable(Screen.DiagnosticTraces.route) {
            // diagnosticTraceDao goes straight into the screen, and back pops this entry.
            DiagnosticTracesScreen(diagnosticTraceDao = diagnosticTraceDao, onBack = { navController.popBackStack() })
        }
        // About declares no arguments and is built inline like the routes above it.
        composable(Screen.About.route) {
            // The device-health link navigates to DeviceTrustDetail, which is declared earlier in
            // this graph, so the call finds a destination. The About entry stays on the stack
            // underneath it.
            AboutScreen(
                onBack = { navController.popBackStack() },
                onOpenDeviceHealth = { navController.navigate(Screen.DeviceTrustDetail.route) },
            )
        }
}
