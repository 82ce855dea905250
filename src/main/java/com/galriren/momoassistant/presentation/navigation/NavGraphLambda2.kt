package com.galriren.momoassistant.presentation.navigation

import androidx.compose.runtime.Composer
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
 * Holds every dependency the navigation graph entry needs, plus seven precomputed change-flag
 * words, so the graph can be composed again later from this one object. Every value is a public
 * val, so whatever holds this instance also keeps all of these repositories, services and the
 * NavHostController reachable.
 */
class NavGraphLambda2(
    val navController: NavHostController,
    val contactRepository: ContactRepository,
    val transactionRepository: TransactionRepository,
    val pinVaultRepository: PinVaultRepository,
    val biometricAuthenticator: BiometricAuthenticator,
    val configurePinUseCase: ConfigurePinUseCase,
    val ussdProviderRegistry: UssdProviderRegistry,
    val executeUssdTransactionUseCase: ExecuteUssdTransactionUseCase,
    val ussdSessionManager: UssdSessionManager,
    val ussdDebugTrace: UssdDebugTrace,
    val simInfoProvider: SimInfoProvider,
    val networkProfileRepository: NetworkProfileRepository,
    val ussdFlowConfigRepository: UssdFlowConfigRepository,
    val simNetworkAssociationRepository: SimNetworkAssociationRepository,
    val transactionSafetyPrefs: TransactionSafetyPrefs,
    val networkProfilePrefs: NetworkProfilePrefs,
    val silentModePrefs: SilentModePrefs,
    val resolveSimCarrierKeywordUseCase: ResolveSimCarrierKeywordUseCase,
    val fundsReservationService: FundsReservationService,
    val balanceEngine: BalanceEngine,
    val balanceSynchronizationService: BalanceSynchronizationService,
    val contactProfileHelper: ContactProfileHelper,
    val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    val learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase,
    val detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase,
    val detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase,
    val organizationRepository: OrganizationRepository,
    val userRepository: UserRepository,
    val deviceOwnerRepository: DeviceOwnerRepository,
    val assignDeviceOwnerUseCase: AssignDeviceOwnerUseCase,
    val createUserUseCase: CreateUserUseCase,
    val agentAccessPinRepository: AgentAccessPinRepository,
    val configureAgentAccessPinUseCase: ConfigureAgentAccessPinUseCase,
    val verifyAgentAccessPinUseCase: VerifyAgentAccessPinUseCase,
    val biometricSessionRepository: BiometricSessionRepository,
    val gatewayMigrationStore: GatewayMigrationStore,
    val migrateToGatewayKeystoreUseCase: MigrateToGatewayKeystoreUseCase,
    val runtimeDeviceRepository: RuntimeDeviceRepository,
    val runtimeDevicePrefs: RuntimeDevicePrefs,
    val lastBalanceSnapshotPrefs: LastBalanceSnapshotPrefs,
    val toolHistoryRepository: ToolHistoryRepository,
    val bootstrapOrchestrator: BootstrapOrchestrator,
    val runtimeWebSocketClient: RuntimeWebSocketClient,
    val runtimeConfigService: RuntimeConfigService,
    val runtimeDiagnostics: RuntimeDiagnostics,
    val runtimeV2HeartbeatScheduler: RuntimeV2HeartbeatScheduler,
    val jobDispatcher: JobDispatcher,
    val executionSessionManager: ExecutionSessionManager,
    val ussdExecutionEngine: UssdExecutionEngine,
    val jobExecutionCoordinator: JobExecutionCoordinator,
    val exportTransactionPdfUseCase: ExportTransactionPdfUseCase,
    val onboardingStepPersister: OnboardingStepPersister,
    val stationRepository: StationRepository,
    val completeOnboardingUseCase: CompleteOnboardingUseCase,
    val countryProfileRepository: CountryProfileRepository,
    val getCurrentProfileUseCase: GetCurrentProfileUseCase,
    val deviceTrustService: DeviceTrustService,
    val privacyModePrefs: PrivacyModePrefs,
    val activeWalletProfileRepository: ActiveWalletProfileRepository,
    val activeWalletContext: ActiveWalletContext,
    val getActiveNetworkProfilesUseCase: GetActiveNetworkProfilesUseCase,
    val ussdResponseParserRegistry: UssdResponseParserRegistry,
    val confirmationParserRegistry: ConfirmationParserRegistry,
    val agentPermissionRepository: AgentPermissionRepository,
    val databaseBackupUseCase: DatabaseBackupUseCase,
    val backupValidationUseCase: BackupValidationUseCase,
    val restoreDatabaseUseCase: RestoreDatabaseUseCase,
    val diagnosticTraceDao: DiagnosticTraceDao,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val changed4: Int,
    val changed5: Int,
    val changed6: Int,
) : Function2<Composer?, Int?, Unit> {
  // Both arguments are nullable here, and they are passed on to navGraphEntry as they are, with no
  // defaulting or null check in this class.
  override fun invoke(composer: Composer?, changedFlags: Int?) {
    // This call forwards the captured values in constructor order, followed by changed through
    // changed6, and then the composer and changedFlags from this call. Most arguments have
    // distinct types, so a misordered one usually fails to compile. The seven changed words are
    // all Int, though, and the trailing changedFlags is also Int-shaped, so reordering any of them
    // compiles silently. Their order must match navGraphEntry's parameter list exactly. The
    // changed words are captured values and are not recomputed here, so they are passed as they
    // were when this object was built.
    navGraphEntry(navController, contactRepository, transactionRepository, pinVaultRepository,
        biometricAuthenticator, configurePinUseCase, ussdProviderRegistry, executeUssdTransactionUseCase,
        ussdSessionManager, ussdDebugTrace, simInfoProvider, networkProfileRepository,
        ussdFlowConfigRepository, simNetworkAssociationRepository, transactionSafetyPrefs,
        networkProfilePrefs, silentModePrefs, resolveSimCarrierKeywordUseCase, fundsReservationService,
        balanceEngine, balanceSynchronizationService, contactProfileHelper,
        reconcilePendingTransactionsUseCase, learnContactFromTransactionUseCase,
        detectIncomingTransfersUseCase, detectExternalTransactionsUseCase, organizationRepository,
        userRepository, deviceOwnerRepository, assignDeviceOwnerUseCase, createUserUseCase,
        agentAccessPinRepository, configureAgentAccessPinUseCase, verifyAgentAccessPinUseCase,
        biometricSessionRepository, gatewayMigrationStore, migrateToGatewayKeystoreUseCase,
        runtimeDeviceRepository, runtimeDevicePrefs, lastBalanceSnapshotPrefs, toolHistoryRepository,
        bootstrapOrchestrator, runtimeWebSocketClient, runtimeConfigService, runtimeDiagnostics,
        runtimeV2HeartbeatScheduler, jobDispatcher, executionSessionManager, ussdExecutionEngine,
        jobExecutionCoordinator, exportTransactionPdfUseCase, onboardingStepPersister, stationRepository,
        completeOnboardingUseCase, countryProfileRepository, getCurrentProfileUseCase, deviceTrustService,
        privacyModePrefs, activeWalletProfileRepository, activeWalletContext,
        getActiveNetworkProfilesUseCase, ussdResponseParserRegistry, confirmationParserRegistry,
        agentPermissionRepository, databaseBackupUseCase, backupValidationUseCase,
        restoreDatabaseUseCase, diagnosticTraceDao, changed, changed1, changed2, changed3, changed4,
        changed5, changed6, composer, changedFlags)
  }
}
