/*
 * Packages the repositories, use cases, preference stores and runtime services needed to build the
 * app's navigation graph into one object that behaves as a function taking a NavGraphBuilder. The
 * constructor captures each dependency once as a read-only property. When the object is invoked
 * with a builder, it hands all of them, together with that builder, to navGraph in a single call.
 * Nothing changes between calls, so each invocation passes the same instances. In Kotlin, a
 * function type whose first parameter is NavGraphBuilder can be used as NavGraphBuilder.() ->
 * Unit, so an instance fits wherever a graph-building receiver lambda of that shape is expected.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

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
 * Holds references only: nothing here creates, starts, stops or closes any of these dependencies,
 * so their lifetimes belong to whoever constructs this object. Every parameter is a public val, so
 * callers can also read each dependency back from the instance. Each constructor parameter is
 * forwarded under the same name as a navGraph argument. Adding, renaming or removing a dependency
 * therefore means changing this list and the forwarding call in invoke together, or the named
 * argument will not compile. The trailing comma after the last parameter lets new entries be
 * appended without editing the line before.
 */
class NavGraphBuilderLambda(
    val navController: NavHostController,
    val organizationRepository: OrganizationRepository,
    val userRepository: UserRepository,
    val deviceOwnerRepository: DeviceOwnerRepository,
    val assignDeviceOwnerUseCase: AssignDeviceOwnerUseCase,
    val createUserUseCase: CreateUserUseCase,
    val completeOnboardingUseCase: CompleteOnboardingUseCase,
    val agentAccessPinRepository: AgentAccessPinRepository,
    val configureAgentAccessPinUseCase: ConfigureAgentAccessPinUseCase,
    val verifyAgentAccessPinUseCase: VerifyAgentAccessPinUseCase,
    val biometricSessionRepository: BiometricSessionRepository,
    val onboardingStepPersister: OnboardingStepPersister,
    val stationRepository: StationRepository,
    val simInfoProvider: SimInfoProvider,
    val countryProfileRepository: CountryProfileRepository,
    val transactionRepository: TransactionRepository,
    val activeWalletProfileRepository: ActiveWalletProfileRepository,
    val activeWalletContext: ActiveWalletContext,
    val gatewayMigrationStore: GatewayMigrationStore,
    val migrateToGatewayKeystoreUseCase: MigrateToGatewayKeystoreUseCase,
    val deviceTrustService: DeviceTrustService,
    val privacyModePrefs: PrivacyModePrefs,
    val balanceSynchronizationService: BalanceSynchronizationService,
    val toolHistoryRepository: ToolHistoryRepository,
    val contactRepository: ContactRepository,
    val exportTransactionPdfUseCase: ExportTransactionPdfUseCase,
    val pinVaultRepository: PinVaultRepository,
    val biometricAuthenticator: BiometricAuthenticator,
    val getCurrentProfileUseCase: GetCurrentProfileUseCase,
    val networkProfileRepository: NetworkProfileRepository,
    val ussdFlowConfigRepository: UssdFlowConfigRepository,
    val simNetworkAssociationRepository: SimNetworkAssociationRepository,
    val silentModePrefs: SilentModePrefs,
    val contactProfileHelper: ContactProfileHelper,
    val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    val detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    val detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase,
    val runtimeDeviceRepository: RuntimeDeviceRepository,
    val runtimeDevicePrefs: RuntimeDevicePrefs,
    val lastBalanceSnapshotPrefs: LastBalanceSnapshotPrefs,
    val bootstrapOrchestrator: BootstrapOrchestrator,
    val runtimeWebSocketClient: RuntimeWebSocketClient,
    val runtimeConfigService: RuntimeConfigService,
    val runtimeV2HeartbeatScheduler: RuntimeV2HeartbeatScheduler,
    val jobDispatcher: JobDispatcher,
    val executionSessionManager: ExecutionSessionManager,
    val ussdExecutionEngine: UssdExecutionEngine,
    val ussdProviderRegistry: UssdProviderRegistry,
    val jobExecutionCoordinator: JobExecutionCoordinator,
    val runtimeDiagnostics: RuntimeDiagnostics,
    // ── Backup & Restore ──
    val databaseBackupUseCase: DatabaseBackupUseCase,
    val backupValidationUseCase: BackupValidationUseCase,
    val restoreDatabaseUseCase: RestoreDatabaseUseCase,
    val ussdSessionManager: UssdSessionManager,
    val ussdDebugTrace: UssdDebugTrace,
    val agentPermissionRepository: AgentPermissionRepository,
    val diagnosticTraceDao: DiagnosticTraceDao,
    val networkProfilePrefs: NetworkProfilePrefs,
    val transactionSafetyPrefs: TransactionSafetyPrefs,
    val configurePinUseCase: ConfigurePinUseCase,
    val executeUssdTransactionUseCase: ExecuteUssdTransactionUseCase,
    val getActiveNetworkProfilesUseCase: GetActiveNetworkProfilesUseCase,
    val resolveSimCarrierKeywordUseCase: ResolveSimCarrierKeywordUseCase,
    val fundsReservationService: FundsReservationService,
    val balanceEngine: BalanceEngine,
    val learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase,
    val ussdResponseParserRegistry: UssdResponseParserRegistry,
    val confirmationParserRegistry: ConfirmationParserRegistry,
) : (NavGraphBuilder) -> Unit {
    // Receives the builder from the caller of this function value and returns nothing; which
    // destinations get registered is decided entirely inside navGraph. If it is called more than
    // once, for example on two different builders, the same dependency instances are passed each
    // time, so any of them that keeps state is shared across those graphs. No null handling is
    // needed here because every property type is non-null, so the compiler already rejects a
    // missing dependency when the object is constructed.
    override fun invoke(builder: NavGraphBuilder) {
        // Every argument is named, so matching goes by parameter name rather than position, and
        // the order written here need not follow navGraph's declaration. Arguments are still
        // evaluated top to bottom, but each is a plain read of a val with a default getter, so the
        // order has no effect. The this@NavGraphBuilderLambda label points explicitly at this
        // instance's properties. Since invoke declares only builder, the bare names would resolve
        // to the same properties, so the label does not change which value is passed. The builder
        // given to invoke is forwarded unchanged as the last argument.
        navGraph(
            navController = this@NavGraphBuilderLambda.navController,
            organizationRepository = this@NavGraphBuilderLambda.organizationRepository,
            userRepository = this@NavGraphBuilderLambda.userRepository,
            deviceOwnerRepository = this@NavGraphBuilderLambda.deviceOwnerRepository,
            assignDeviceOwnerUseCase = this@NavGraphBuilderLambda.assignDeviceOwnerUseCase,
            createUserUseCase = this@NavGraphBuilderLambda.createUserUseCase,
            completeOnboardingUseCase = this@NavGraphBuilderLambda.completeOnboardingUseCase,
            agentAccessPinRepository = this@NavGraphBuilderLambda.agentAccessPinRepository,
            configureAgentAccessPinUseCase = this@NavGraphBuilderLambda.configureAgentAccessPinUseCase,
            verifyAgentAccessPinUseCase = this@NavGraphBuilderLambda.verifyAgentAccessPinUseCase,
            biometricSessionRepository = this@NavGraphBuilderLambda.biometricSessionRepository,
            onboardingStepPersister = this@NavGraphBuilderLambda.onboardingStepPersister,
            stationRepository = this@NavGraphBuilderLambda.stationRepository,
            simInfoProvider = this@NavGraphBuilderLambda.simInfoProvider,
            countryProfileRepository = this@NavGraphBuilderLambda.countryProfileRepository,
            transactionRepository = this@NavGraphBuilderLambda.transactionRepository,
            activeWalletProfileRepository = this@NavGraphBuilderLambda.activeWalletProfileRepository,
            activeWalletContext = this@NavGraphBuilderLambda.activeWalletContext,
            gatewayMigrationStore = this@NavGraphBuilderLambda.gatewayMigrationStore,
            migrateToGatewayKeystoreUseCase = this@NavGraphBuilderLambda.migrateToGatewayKeystoreUseCase,
            deviceTrustService = this@NavGraphBuilderLambda.deviceTrustService,
            privacyModePrefs = this@NavGraphBuilderLambda.privacyModePrefs,
            balanceSynchronizationService = this@NavGraphBuilderLambda.balanceSynchronizationService,
            toolHistoryRepository = this@NavGraphBuilderLambda.toolHistoryRepository,
            contactRepository = this@NavGraphBuilderLambda.contactRepository,
            exportTransactionPdfUseCase = this@NavGraphBuilderLambda.exportTransactionPdfUseCase,
            pinVaultRepository = this@NavGraphBuilderLambda.pinVaultRepository,
            biometricAuthenticator = this@NavGraphBuilderLambda.biometricAuthenticator,
            getCurrentProfileUseCase = this@NavGraphBuilderLambda.getCurrentProfileUseCase,
            networkProfileRepository = this@NavGraphBuilderLambda.networkProfileRepository,
            ussdFlowConfigRepository = this@NavGraphBuilderLambda.ussdFlowConfigRepository,
            simNetworkAssociationRepository = this@NavGraphBuilderLambda.simNetworkAssociationRepository,
            silentModePrefs = this@NavGraphBuilderLambda.silentModePrefs,
            contactProfileHelper = this@NavGraphBuilderLambda.contactProfileHelper,
            reconcilePendingTransactionsUseCase = this@NavGraphBuilderLambda.reconcilePendingTransactionsUseCase,
            detectIncomingTransfersUseCase = this@NavGraphBuilderLambda.detectIncomingTransfersUseCase,
            detectExternalTransactionsUseCase = this@NavGraphBuilderLambda.detectExternalTransactionsUseCase,
            runtimeDeviceRepository = this@NavGraphBuilderLambda.runtimeDeviceRepository,
            runtimeDevicePrefs = this@NavGraphBuilderLambda.runtimeDevicePrefs,
            lastBalanceSnapshotPrefs = this@NavGraphBuilderLambda.lastBalanceSnapshotPrefs,
            bootstrapOrchestrator = this@NavGraphBuilderLambda.bootstrapOrchestrator,
            runtimeWebSocketClient = this@NavGraphBuilderLambda.runtimeWebSocketClient,
            runtimeConfigService = this@NavGraphBuilderLambda.runtimeConfigService,
            runtimeV2HeartbeatScheduler = this@NavGraphBuilderLambda.runtimeV2HeartbeatScheduler,
            jobDispatcher = this@NavGraphBuilderLambda.jobDispatcher,
            executionSessionManager = this@NavGraphBuilderLambda.executionSessionManager,
            ussdExecutionEngine = this@NavGraphBuilderLambda.ussdExecutionEngine,
            ussdProviderRegistry = this@NavGraphBuilderLambda.ussdProviderRegistry,
            jobExecutionCoordinator = this@NavGraphBuilderLambda.jobExecutionCoordinator,
            runtimeDiagnostics = this@NavGraphBuilderLambda.runtimeDiagnostics,
            // ── Backup & Restore ──
            databaseBackupUseCase = this@NavGraphBuilderLambda.databaseBackupUseCase,
            backupValidationUseCase = this@NavGraphBuilderLambda.backupValidationUseCase,
            restoreDatabaseUseCase = this@NavGraphBuilderLambda.restoreDatabaseUseCase,
            ussdSessionManager = this@NavGraphBuilderLambda.ussdSessionManager,
            ussdDebugTrace = this@NavGraphBuilderLambda.ussdDebugTrace,
            agentPermissionRepository = this@NavGraphBuilderLambda.agentPermissionRepository,
            diagnosticTraceDao = this@NavGraphBuilderLambda.diagnosticTraceDao,
            networkProfilePrefs = this@NavGraphBuilderLambda.networkProfilePrefs,
            transactionSafetyPrefs = this@NavGraphBuilderLambda.transactionSafetyPrefs,
            configurePinUseCase = this@NavGraphBuilderLambda.configurePinUseCase,
            executeUssdTransactionUseCase = this@NavGraphBuilderLambda.executeUssdTransactionUseCase,
            getActiveNetworkProfilesUseCase = this@NavGraphBuilderLambda.getActiveNetworkProfilesUseCase,
            resolveSimCarrierKeywordUseCase = this@NavGraphBuilderLambda.resolveSimCarrierKeywordUseCase,
            fundsReservationService = this@NavGraphBuilderLambda.fundsReservationService,
            balanceEngine = this@NavGraphBuilderLambda.balanceEngine,
            learnContactFromTransactionUseCase = this@NavGraphBuilderLambda.learnContactFromTransactionUseCase,
            ussdResponseParserRegistry = this@NavGraphBuilderLambda.ussdResponseParserRegistry,
            confirmationParserRegistry = this@NavGraphBuilderLambda.confirmationParserRegistry,
            builder = builder
        )
    }
}
