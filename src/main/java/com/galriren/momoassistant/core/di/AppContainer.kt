/*
 * Builds the app's object graph by hand, once per container. It opens the app database, takes DAOs
 * from it and wraps them in repositories. Those feed use cases, the device, SIM and station trust
 * engines, the USSD execution pipeline, SMS parsing and the runtime that talks to the backend over
 * HTTP and a WebSocket. Kotlin runs property initializers and init blocks in the order they are
 * written, so each dependency must be declared above its first user; vals declared without a value
 * are assigned in the second init block, and a few are lazy and built on first read. One coroutine
 * scope runs all the background work started here: trace pruning, SIM self-certification,
 * WebSocket callbacks, network-recovery sync and trust audits. The two nullable vars for the
 * overlay host and the live USSD action dispatcher are read through lambdas at call time, so they
 * can be set after construction.
 */
package com.galriren.momoassistant.core.di

import android.content.Context
import android.content.Intent
import android.util.Log

import com.galriren.momoassistant.MainActivity
import com.galriren.momoassistant.core.contact.ContactProfileHelper
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import com.galriren.momoassistant.core.finance.balance.BalanceEngine
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationScheduler
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationService
import com.galriren.momoassistant.core.finance.balance.SimResolver
import com.galriren.momoassistant.core.finance.balance.SimResolverImpl
import com.galriren.momoassistant.core.finance.balance.WalletStateManager
import com.galriren.momoassistant.core.finance.balance.WalletStateManagerImpl
import com.galriren.momoassistant.core.finance.records.ExecutionRecordEngine
import com.galriren.momoassistant.core.finance.reservation.FundsReservationService
import com.galriren.momoassistant.core.network.NetworkConnectivityObserver
import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.core.security.ClockService
import com.galriren.momoassistant.core.security.KeystoreKeyProvider
import com.galriren.momoassistant.core.security.PinCipherProvider
import com.galriren.momoassistant.core.security.SystemClockService
import com.galriren.momoassistant.core.security.audit.SecurityAuditLogger
import com.galriren.momoassistant.core.security.audit.SecurityMetricsCollector
import com.galriren.momoassistant.core.security.detectors.accessibility.AccessibilityDetector
import com.galriren.momoassistant.core.security.detectors.developer.AdbDetector
import com.galriren.momoassistant.core.security.detectors.developer.DeveloperOptionsDetector
import com.galriren.momoassistant.core.security.detectors.device.EmulatorDetector
import com.galriren.momoassistant.core.security.detectors.integrity.ApkSignatureVerifier
import com.galriren.momoassistant.core.security.detectors.integrity.PlayIntegrityDetector
import com.galriren.momoassistant.core.security.detectors.network.VpnProxyDetector
import com.galriren.momoassistant.core.security.detectors.root.RootDetector
import com.galriren.momoassistant.core.security.devicetrust.DeviceTrustLifecycleEngine
import com.galriren.momoassistant.core.security.policy.DefaultRuntimeTrustPolicy
import com.galriren.momoassistant.core.security.policy.DefaultTrustPolicy
import com.galriren.momoassistant.core.security.policy.DeviceTrustRestrictionProvider
import com.galriren.momoassistant.core.security.policy.RuntimeTrustPolicy
import com.galriren.momoassistant.core.security.policy.SimTrustRestrictionProvider
import com.galriren.momoassistant.core.security.policy.StationTrustRestrictionProvider
import com.galriren.momoassistant.core.security.policy.TrustPolicy
import com.galriren.momoassistant.core.security.sim.DefaultSimTrustPolicy
import com.galriren.momoassistant.core.security.sim.SimTrustCache
import com.galriren.momoassistant.core.security.sim.SimTrustCacheImpl
import com.galriren.momoassistant.core.security.sim.SimTrustEvent
import com.galriren.momoassistant.core.security.sim.SimTrustObserver
import com.galriren.momoassistant.core.security.sim.SimTrustPolicy
import com.galriren.momoassistant.core.security.sim.SimTrustPublisher
import com.galriren.momoassistant.core.security.sim.SimTrustPublisherImpl
import com.galriren.momoassistant.core.security.sim.SimTrustService
import com.galriren.momoassistant.core.security.sim.SimTrustServiceImpl
import com.galriren.momoassistant.core.security.sim.detectors.CertificationDetector
import com.galriren.momoassistant.core.security.sim.detectors.CountryDetector
import com.galriren.momoassistant.core.security.sim.detectors.FlappingDetector
import com.galriren.momoassistant.core.security.sim.detectors.IdentityDetector
import com.galriren.momoassistant.core.security.sim.detectors.NumberDetector
import com.galriren.momoassistant.core.security.sim.detectors.OperatorDetector
import com.galriren.momoassistant.core.security.sim.detectors.SwapDetector
import com.galriren.momoassistant.core.security.station.DefaultStationTrustPolicy
import com.galriren.momoassistant.core.security.station.StationMetadataProvider
import com.galriren.momoassistant.core.security.station.StationMetadataProviderImpl
import com.galriren.momoassistant.core.security.station.StationTrustEvent
import com.galriren.momoassistant.core.security.station.StationTrustObserver
import com.galriren.momoassistant.core.security.station.StationTrustPolicy
import com.galriren.momoassistant.core.security.station.StationTrustPublisher
import com.galriren.momoassistant.core.security.station.StationTrustPublisherImpl
import com.galriren.momoassistant.core.security.station.StationTrustService
import com.galriren.momoassistant.core.security.station.StationTrustServiceImpl
import com.galriren.momoassistant.core.security.trust.DeviceTrustCache
import com.galriren.momoassistant.core.security.trust.DeviceTrustCacheImpl
import com.galriren.momoassistant.core.security.trust.DeviceTrustPublisher
import com.galriren.momoassistant.core.security.trust.DeviceTrustPublisherImpl
import com.galriren.momoassistant.core.security.trust.DeviceTrustService
import com.galriren.momoassistant.core.security.trust.DeviceTrustServiceImpl
import com.galriren.momoassistant.core.sim.SimHardwareProvider
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.core.sms.InMemoryMerchantAccountProvider
import com.galriren.momoassistant.core.sms.MoovParser
import com.galriren.momoassistant.core.sms.MtnParser
import com.galriren.momoassistant.core.sms.SimInfoKnownSimProvider
import com.galriren.momoassistant.core.sms.SmsEvidenceReader
import com.galriren.momoassistant.core.sms.SmsParserEngine
import com.galriren.momoassistant.core.ussd.PinHandoffChannel
import com.galriren.momoassistant.core.ussd.UssdActionDispatcher
import com.galriren.momoassistant.core.ussd.UssdDebugTrace
import com.galriren.momoassistant.core.ussd.UssdExecutor
import com.galriren.momoassistant.core.ussd.UssdFlowOverrideCache
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.core.version.VersionManager
import com.galriren.momoassistant.core.wallet.ActiveWalletContext
import com.galriren.momoassistant.data.local.RoomDiagnosticTraceStore
import com.galriren.momoassistant.data.local.dao.DiagnosticTraceDao
import com.galriren.momoassistant.data.local.dao.FundsReservationDao
import com.galriren.momoassistant.data.local.database.AppDatabase
import com.galriren.momoassistant.data.local.database.RoomTransactionProvider
import com.galriren.momoassistant.data.local.entity.security.SimCertificationHistoryEntity
import com.galriren.momoassistant.data.local.entity.security.TrustedSimEntity
import com.galriren.momoassistant.data.local.prefs.ActiveWalletContextPrefs
import com.galriren.momoassistant.data.local.prefs.BalanceSnapshotPrefs
import com.galriren.momoassistant.data.local.prefs.GatewayMigrationPrefs
import com.galriren.momoassistant.data.local.prefs.LastBalanceSnapshotPrefs
import com.galriren.momoassistant.data.local.prefs.LatestWalletBalancePrefs
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.data.local.prefs.OnboardingPrefs
import com.galriren.momoassistant.data.local.prefs.PrivacyModePrefs
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.data.local.prefs.SilentModePrefs
import com.galriren.momoassistant.data.local.prefs.SmsScanWatermarkPrefs
import com.galriren.momoassistant.data.local.prefs.TransactionSafetyPrefs
import com.galriren.momoassistant.data.local.prefs.WalletBalanceSnapshotStore
import com.galriren.momoassistant.data.repository.ActiveWalletProfileRepositoryImpl
import com.galriren.momoassistant.data.repository.ContactRepositoryImpl
import com.galriren.momoassistant.data.repository.CountryProfileRepositoryImpl
import com.galriren.momoassistant.data.repository.DeviceOwnerRepositoryImpl
import com.galriren.momoassistant.data.repository.IncomingTransferEventRepositoryImpl
import com.galriren.momoassistant.data.repository.NetworkProfileRepositoryImpl
import com.galriren.momoassistant.data.repository.OrganizationRepositoryImpl
import com.galriren.momoassistant.data.repository.RuntimeDeviceRepositoryImpl
import com.galriren.momoassistant.data.repository.SimNetworkAssociationRepositoryImpl
import com.galriren.momoassistant.data.repository.StationRepositoryImpl
import com.galriren.momoassistant.data.repository.ToolHistoryRepositoryImpl
import com.galriren.momoassistant.data.repository.TransactionReportRepositoryImpl
import com.galriren.momoassistant.data.repository.TransactionRepositoryImpl
import com.galriren.momoassistant.data.repository.UserRepositoryImpl
import com.galriren.momoassistant.data.repository.UssdFlowConfigRepositoryImpl
import com.galriren.momoassistant.data.repository.security.AgentAccessPinRepositoryImpl
import com.galriren.momoassistant.data.repository.security.AgentPermissionRepositoryImpl
import com.galriren.momoassistant.data.repository.security.BiometricSessionRepositoryImpl
import com.galriren.momoassistant.data.repository.security.DeviceTrustHistoryRepositoryImpl
import com.galriren.momoassistant.data.repository.security.PinVaultRepositoryImpl
import com.galriren.momoassistant.data.security.BiometricAuthenticatorImpl
import com.galriren.momoassistant.data.security.KeystoreKeyProviderImpl
import com.galriren.momoassistant.data.security.PinCipherProviderImpl
import com.galriren.momoassistant.data.sim.SimInfoProviderImpl
import com.galriren.momoassistant.data.sim.SubscriptionManagerSimHardwareProvider
import com.galriren.momoassistant.data.ussd.CeltisBeninFlowCatalog
import com.galriren.momoassistant.data.ussd.ConfirmationParserRegistry
import com.galriren.momoassistant.data.ussd.MoovBeninFlowCatalog
import com.galriren.momoassistant.data.ussd.MoovBurkinaFasoFlowCatalog
import com.galriren.momoassistant.data.ussd.MoovConfirmationParser
import com.galriren.momoassistant.data.ussd.MoovCoteDIvoireFlowCatalog
import com.galriren.momoassistant.data.ussd.MoovUssdResponseParser
import com.galriren.momoassistant.data.ussd.MtnBeninFlowCatalog
import com.galriren.momoassistant.data.ussd.MtnConfirmationParser
import com.galriren.momoassistant.data.ussd.MtnCoteDIvoireFlowCatalog
import com.galriren.momoassistant.data.ussd.MtnGhanaFlowCatalog
import com.galriren.momoassistant.data.ussd.MtnTogoFlowCatalog
import com.galriren.momoassistant.data.ussd.MtnUssdResponseParser
import com.galriren.momoassistant.data.ussd.OrangeBurkinaFasoFlowCatalog
import com.galriren.momoassistant.data.ussd.UserOverridableUssdFlowCatalog
import com.galriren.momoassistant.data.ussd.UssdProviderRegistryImpl
import com.galriren.momoassistant.data.ussd.UssdResponseParserRegistry
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.CountryProfileRepository
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.IncomingTransferEventRepository
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.ToolHistoryRepository
import com.galriren.momoassistant.domain.repository.TransactionProvider
import com.galriren.momoassistant.domain.repository.TransactionReportRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository
import com.galriren.momoassistant.domain.repository.security.AgentPermissionRepository
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.repository.security.DeviceTrustHistoryRepository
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
import com.galriren.momoassistant.domain.usecase.RecipientConfirmationPrompter
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.ResolveActiveSimForSlotUseCase
import com.galriren.momoassistant.domain.usecase.ResolveSimCarrierKeywordUseCase
import com.galriren.momoassistant.domain.usecase.SeedDefaultNetworkProfilesUseCase
import com.galriren.momoassistant.domain.usecase.backup.BackupValidationUseCase
import com.galriren.momoassistant.domain.usecase.backup.DatabaseBackupUseCase
import com.galriren.momoassistant.domain.usecase.backup.RestoreDatabaseUseCase
import com.galriren.momoassistant.domain.usecase.exportimport.UnifiedExportUseCase
import com.galriren.momoassistant.domain.usecase.exportimport.UnifiedImportUseCase
import com.galriren.momoassistant.domain.usecase.security.ClearBiometricSessionUseCase
import com.galriren.momoassistant.domain.usecase.security.ConfigureAgentAccessPinUseCase
import com.galriren.momoassistant.domain.usecase.security.ConfigurePinUseCase
import com.galriren.momoassistant.domain.usecase.security.DeviceEnrollmentUseCase
import com.galriren.momoassistant.domain.usecase.security.DeviceRevocationUseCase
import com.galriren.momoassistant.domain.usecase.security.DeviceTrustAuditUseCase
import com.galriren.momoassistant.domain.usecase.security.HasAgentPermissionUseCase
import com.galriren.momoassistant.domain.usecase.security.MigrateToGatewayKeystoreUseCase
import com.galriren.momoassistant.domain.usecase.security.SeedDefaultAgentPermissionsUseCase
import com.galriren.momoassistant.domain.usecase.security.SimTrustAuditUseCase
import com.galriren.momoassistant.domain.usecase.security.StationTrustAuditUseCase
import com.galriren.momoassistant.domain.usecase.security.UnlockPinForTransactionUseCase
import com.galriren.momoassistant.domain.usecase.security.VerifyAgentAccessPinUseCase
import com.galriren.momoassistant.runtime.v2.BootstrapOrchestrator
import com.galriren.momoassistant.runtime.v2.DeviceTelemetryReader
import com.galriren.momoassistant.runtime.v2.ExecutionJobQueue
import com.galriren.momoassistant.runtime.v2.ForegroundActivityHolder
import com.galriren.momoassistant.runtime.v2.HustlerPayRuntimeEventPublisher
import com.galriren.momoassistant.runtime.v2.HustlerPayV2ApiClient
import com.galriren.momoassistant.runtime.v2.JobDispatcher
import com.galriren.momoassistant.runtime.v2.JobExecutionContextResolver
import com.galriren.momoassistant.runtime.v2.JobExecutionCoordinator
import com.galriren.momoassistant.runtime.v2.ProcessedExecutionJobStore
import com.galriren.momoassistant.runtime.v2.RoomProcessedExecutionJobStore
import com.galriren.momoassistant.runtime.v2.RuntimeConfigPrefs
import com.galriren.momoassistant.runtime.v2.RuntimeConfigService
import com.galriren.momoassistant.runtime.v2.RuntimeDiagnostics
import com.galriren.momoassistant.runtime.v2.RuntimeEventPublisher
import com.galriren.momoassistant.runtime.v2.RuntimeV2HeartbeatScheduler
import com.galriren.momoassistant.runtime.v2.RuntimeWebSocketClient
import com.galriren.momoassistant.runtime.v2.SimRegistrationService
import com.galriren.momoassistant.runtime.v2.WebSocketEventDispatcher
import com.galriren.momoassistant.runtime.v2.engine.ussd.UssdExecutionEngine
import com.galriren.momoassistant.runtime.v2.session.ExecutionSessionManager
import com.galriren.momoassistant.service.accessibility.AccessibilityOverlayHost
import com.galriren.momoassistant.service.accessibility.UssdSessionManager
import com.galriren.momoassistant.service.overlay.OverlayRecipientConfirmationPrompter

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * Conteneur de dépendances manuel — injection DI simple sans Hilt.
 */
class AppContainer(
        private val context: Context,
) {
    /**
     * Created first because almost every field below pulls a DAO from it. Backup, restore, export
     * and import use cases at the end also receive this same database object, not copies of its
     * DAOs.
     */
    private val database: AppDatabase = AppDatabase.create(context)

    // Scope applicatif — survit à l'Activité
    private val containerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Rétention automatique des traces diagnostiques (30 jours)
    private val diagnosticTraceDao = database.diagnosticTraceDao()
    /**
     * Built before the pruning init block below and given the container scope, which is a
     * SupervisorJob on Dispatchers.Default. A child coroutine that fails in that scope does not
     * cancel the scope's other children.
     */
    val diagnosticTraceStore: DiagnosticTraceStore =
            RoomDiagnosticTraceStore(
                    dao = diagnosticTraceDao,
                    scope = containerScope,
            )

    /**
     * Runs during construction, right after the trace store exists. The launch returns at once, so
     * the constructor never waits for pruning to finish.
     */
    init {
        // Any exception from the prune is not caught here; the SupervisorJob keeps it from
        // cancelling the scope's other work.
        containerScope.launch {
            // Cutoff is now minus 2,592,000,000 ms. The 30L literal makes the whole product Long;
            // computed in Int the same value would exceed Int.MAX_VALUE (2,147,483,647). Example:
            // now = 3,000,000,000,000 gives a cutoff of 2,997,407,999,999,999… more exactly
            // 3,000,000,000,000 − 2,592,000,000 = 2,997,408,000,000.
            val thirtyDaysAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
            // Deletes traces older than the cutoff once per container creation; nothing here
            // reschedules it, so a process that lives longer than 30 days only prunes again when a
            // new container is built.
            diagnosticTraceDao.pruneOlderThan(thirtyDaysAgo)
        }
    }

    /**
     * Exposes the same DAO reference that the pruning job and RoomDiagnosticTraceStore use, for
     * callers that need direct queries rather than the store's API.
     */
    val diagnosticTraceDaoInstance: DiagnosticTraceDao
        get() = diagnosticTraceDao

    // DAO instances
    private val contactDao = database.contactDao()
    /**
     * Each DAO here is fetched once and handed to the one repository or engine that wraps it
     * below. Other DAOs (balance snapshots, trusted SIMs, SIM swaps, funds reservations, processed
     * jobs, certification history) are fetched inline where they are used.
     */
    private val transactionDao = database.transactionDao()
    private val pinVaultDao = database.pinVaultDao()
    private val networkProfileDao = database.networkProfileDao()
    private val ussdFlowConfigDao = database.ussdFlowConfigDao()
    private val simNetworkAssociationDao = database.simNetworkAssociationDao()
    private val organizationDao = database.organizationDao()
    private val userDao = database.userDao()
    private val deviceOwnerDao = database.deviceOwnerDao()
    private val runtimeDeviceDao = database.runtimeDeviceDao()
    private val incomingTransferEventDao = database.incomingTransferEventDao()
    /**
     * Unused until the second init block wraps it in ToolHistoryRepositoryImpl.
     */
    private val toolHistoryDao = database.toolHistoryDao()
    private val agentAccessPinDao = database.agentAccessPinDao()
    private val agentPermissionDao = database.agentPermissionDao()
    private val stationDao = database.stationDao()
    /**
     * Goes to ExecutionRecordEngine rather than to a repository; that engine is shared by funds
     * reservation and balance synchronization.
     */
    private val executionRecordDao = database.executionRecordDao()
    private val deviceTrustHistoryDao = database.deviceTrustHistoryDao()

    // Repositories
    val deviceTrustHistoryRepository: DeviceTrustHistoryRepository =
            DeviceTrustHistoryRepositoryImpl(
                    deviceTrustHistoryDao,
            )
    /**
     * Lazy with Kotlin's default synchronized mode, so concurrent first reads still build one
     * engine. Enrollment and revocation then share that one instance and the same history
     * repository.
     */
    val deviceTrustLifecycleEngine: DeviceTrustLifecycleEngine by
            lazy {
        // Its only input is deviceTrustHistoryRepository, which is a plain val declared above, so
        // it is always initialized before this lazy block can run.
        DeviceTrustLifecycleEngine(
                        deviceTrustHistoryRepository = deviceTrustHistoryRepository,
                )
    }

    /**
     * Lazy, but bootstrapOrchestrator is eager and takes this value as an argument, so in practice
     * it is built during construction.
     */
    val deviceEnrollmentUseCase: DeviceEnrollmentUseCase by
            lazy {
        // Uses the shared lifecycle engine, so enrollments and revocations go through the same
        // history repository.
        DeviceEnrollmentUseCase(
                        lifecycleEngine = deviceTrustLifecycleEngine,
                )
    }
    /**
     * Also forced during construction by bootstrapOrchestrator, like the enrollment use case.
     */
    val deviceRevocationUseCase: DeviceRevocationUseCase by
            lazy {
        // Shares the engine with DeviceEnrollmentUseCase; reading either use case first triggers
        // the engine's lazy block.
        DeviceRevocationUseCase(
                        lifecycleEngine = deviceTrustLifecycleEngine,
                )
    }
    /**
     * Shared with ContactProfileHelper and LearnContactFromTransactionUseCase, so contacts learned
     * from SMS and contacts read by the helper come from one repository.
     */
    val contactRepository: ContactRepository = ContactRepositoryImpl(contactDao)
    /**
     * One instance feeds the helper, USSD execution, reconciliation and both SMS detection use
     * cases, so they all read and write the same transaction table through the same object.
     */
    val transactionRepository: TransactionRepository = TransactionRepositoryImpl(transactionDao)

    // Helper contact ↔ transaction
    val contactProfileHelper =
            ContactProfileHelper(
                    contactRepository = contactRepository,
                    transactionRepository = transactionRepository,
            )

    // Préférences de sécurité transactionnelle
    val transactionSafetyPrefs = TransactionSafetyPrefs(context)

    // Préférence de profil réseau actuel.
    val networkProfilePrefs = NetworkProfilePrefs(context)

    // Préférence mode silencieux global.
    val silentModePrefs = SilentModePrefs(context)

    // Préférence mode confidentialité.
    val privacyModePrefs = PrivacyModePrefs(context)

    // Repositories
    val networkProfileRepository: NetworkProfileRepository =
            NetworkProfileRepositoryImpl(networkProfileDao)
    /**
     * Read by UssdFlowOverrideCache together with networkProfileRepository to build per-user flow
     * overrides.
     */
    val ussdFlowConfigRepository: UssdFlowConfigRepository =
            UssdFlowConfigRepositoryImpl(ussdFlowConfigDao)
    /**
     * Consumed by carrier-keyword resolution, active network profiles and the active wallet
     * repository.
     */
    val simNetworkAssociationRepository: SimNetworkAssociationRepository =
            SimNetworkAssociationRepositoryImpl(simNetworkAssociationDao)
    /**
     * Only DetectIncomingTransfersUseCase writes through it here.
     */
    val incomingTransferEventRepository: IncomingTransferEventRepository =
            IncomingTransferEventRepositoryImpl(incomingTransferEventDao)

    // Préférences onboarding
    val onboardingPrefs = OnboardingPrefs(context)
    /**
     * Used directly by SecurityAuditLogger and through a lambda by the device trust service. The
     * lambda reads clockService.now() on each call, not once at construction.
     */
    val clockService: ClockService = SystemClockService()

    // Security metrics
    val securityMetricsCollector = SecurityMetricsCollector()
    /**
     * Needed by user creation, onboarding, current profile, PDF export, USSD execution and job
     * context resolution.
     */
    val organizationRepository: OrganizationRepository =
            OrganizationRepositoryImpl(organizationDao)
    /**
     * Stations are read by onboarding and by GetCurrentProfileUseCase, which in turn backs station
     * metadata.
     */
    val stationRepository: StationRepository = StationRepositoryImpl(stationDao)
    /**
     * Shared by user creation, onboarding, profile lookup, PDF export and the security audit
     * logger.
     */
    val userRepository: UserRepository = UserRepositoryImpl(userDao)
    /**
     * Consumed by owner assignment, profile lookup, PDF export, audit logging, USSD execution and
     * job context resolution.
     */
    val deviceOwnerRepository: DeviceOwnerRepository =
            DeviceOwnerRepositoryImpl(deviceOwnerDao)
    /**
     * Owns writes of the device owner; the other users of deviceOwnerRepository only receive the
     * repository.
     */
    val assignDeviceOwnerUseCase = AssignDeviceOwnerUseCase(deviceOwnerRepository)
    /**
     * Shared between verification of agent access PINs and their configuration further down.
     */
    val agentAccessPinRepository: AgentAccessPinRepository =
            AgentAccessPinRepositoryImpl(agentAccessPinDao)
    /**
     * Backs both the permission check and the default-permission seeding done during user
     * creation.
     */
    val agentPermissionRepository: AgentPermissionRepository =
            AgentPermissionRepositoryImpl(agentPermissionDao)

    // Exports
    val transactionReportRepository: TransactionReportRepository =
            TransactionReportRepositoryImpl(database.transactionReportDao())

    /**
     * Private, so seeding only happens through CreateUserUseCase.
     */
    private val seedDefaultAgentPermissionsUseCase =
            SeedDefaultAgentPermissionsUseCase(agentPermissionRepository)
    /**
     * Private like the permission seeding; reached only through CreateUserUseCase.
     */
    private val seedDefaultNetworkProfilesUseCase =
            SeedDefaultNetworkProfilesUseCase(networkProfileRepository)
    /**
     * The same instance is passed to CompleteOnboardingUseCase, so onboarding creates users with
     * the same seeding steps.
     */
    val createUserUseCase =
            CreateUserUseCase(
                    userRepository = userRepository,
                    seedDefaultAgentPermissionsUseCase = seedDefaultAgentPermissionsUseCase,
                    seedDefaultNetworkProfilesUseCase = seedDefaultNetworkProfilesUseCase,
                    organizationRepository = organizationRepository,
            )
    /**
     * Wraps the whole database rather than one DAO; it is given only to onboarding here.
     */
    val transactionProvider: TransactionProvider =
            RoomTransactionProvider(database)
    /**
     * Takes the organization, station and user repositories plus the user-creation use case and
     * the transaction provider over the database.
     */
    val completeOnboardingUseCase =
            CompleteOnboardingUseCase(
                    organizationRepository = organizationRepository,
                    stationRepository = stationRepository,
                    userRepository = userRepository,
                    createUserUseCase = createUserUseCase,
                    transactionProvider = transactionProvider,
            )
    /**
     * Constructed with no arguments, so this container gives it neither a DAO nor a context.
     */
    val countryProfileRepository: CountryProfileRepository =
            CountryProfileRepositoryImpl()
    /**
     * Reused by StationMetadataProviderImpl and by the backup and backup-validation use cases, so
     * all three resolve the current profile the same way.
     */
    val getCurrentProfileUseCase =
            GetCurrentProfileUseCase(
                    deviceOwnerRepository = deviceOwnerRepository,
                    userRepository = userRepository,
                    stationRepository = stationRepository,
                    organizationRepository = organizationRepository,
            )

    /**
     * Takes the raw context; SimInfoProviderImpl below wraps it and is the provider the rest of
     * the graph uses.
     */
    val simHardwareProvider: SimHardwareProvider =
            SubscriptionManagerSimHardwareProvider(context)
    /**
     * Central source of SIM data for the resolver, trust detectors, SMS known-SIM lookup, wallet
     * and job resolution, SIM registration and the self-certification job in init.
     */
    val simInfoProvider: SimInfoProvider =
            SimInfoProviderImpl(
                    appContext = context,
                    hardwareProvider = simHardwareProvider,
            )
    /**
     * Needs the context in addition to four repositories.
     */
    val exportTransactionPdfUseCase =
            ExportTransactionPdfUseCase(
                    context = context,
                    deviceOwnerRepository = deviceOwnerRepository,
                    organizationRepository = organizationRepository,
                    transactionReportRepository = transactionReportRepository,
                    userRepository = userRepository,
            )
    /**
     * Reads permissions through the repository that SeedDefaultAgentPermissionsUseCase fills
     * during user creation.
     */
    val hasAgentPermissionUseCase = HasAgentPermissionUseCase(agentPermissionRepository)
    /**
     * Shares agentAccessPinRepository with ConfigureAgentAccessPinUseCase.
     */
    val verifyAgentAccessPinUseCase = VerifyAgentAccessPinUseCase(agentAccessPinRepository)

    // Backend foundation
    private val okHttpClient: OkHttpClient =
            OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build()
    /**
     * newBuilder keeps the base client's connection pool and dispatcher but changes two settings.
     * A read timeout of 0 means no read timeout, which a long-lived socket that may stay idle
     * needs. The 20 s ping interval sends WebSocket pings to keep the link open and notice when it
     * drops. The 20 s connect and write timeouts are inherited.
     */
    private val webSocketOkHttpClient: OkHttpClient =
            okHttpClient
                    .newBuilder()
                    .readTimeout(0, TimeUnit.SECONDS)
                    .pingInterval(20, TimeUnit.SECONDS)
                    .build()
    /**
     * Same prefs object goes to the API client, job dispatcher, event publisher, device trust
     * publisher, coordinator and bootstrap, so they all see one stored device identity.
     */
    val runtimeDevicePrefs = RuntimeDevicePrefs(context)
    /**
     * Shared by the audit logger, device trust service, USSD execution and bootstrap.
     */
    val runtimeDeviceRepository: RuntimeDeviceRepository =
            RuntimeDeviceRepositoryImpl(runtimeDeviceDao)

    // Dernier solde connu
    val latestWalletBalancePrefs = LatestWalletBalancePrefs(context)
    // Watermarks — store séparé des transactions réelles
    val incomingTransferScanWatermarkPrefs =
            SmsScanWatermarkPrefs(
                    context = context,
                    prefsName = "incoming_transfer_scan_watermark_prefs",
            )
    // Watermarks des transactions externes
    val externalTransactionScanWatermarkPrefs =
            SmsScanWatermarkPrefs(
                    context = context,
                    prefsName = "external_transaction_scan_watermark_prefs",
            )
    // Dernier snapshot par SIM slot
    val lastBalanceSnapshotPrefs = LastBalanceSnapshotPrefs(context)
    // Snapshot global multi-SIM
    val balanceSnapshotPrefs = BalanceSnapshotPrefs(context)

    // SimResolver (adapter autour de SimInfoProvider)
    val simResolver: SimResolver = SimResolverImpl(simInfoProvider)

    // Snapshots de solde par wallet
    val walletBalanceSnapshotStore =
            WalletBalanceSnapshotStore(
                    dao = database.balanceSnapshotDao(),
                    scope = containerScope,
                    simResolver = simResolver,
            )

    /**
     * Same snapshot prefs, wallet store and resolver instances as above. It is then shared by
     * funds reservation, incoming-transfer detection, balance synchronization and the wallet state
     * manager, so all of them work on one balance state.
     */
    val balanceEngine =
            BalanceEngine(
                    prefs = balanceSnapshotPrefs,
                    walletStore = walletBalanceSnapshotStore,
                    simResolver = simResolver,
            )

    // Execution records
    val executionRecordEngine = ExecutionRecordEngine(executionRecordDao)

    // DAO des réservations de fonds
    val fundsReservationDao: FundsReservationDao = database.fundsReservationDao()

    // Réservation de fonds
    val fundsReservationService =
            FundsReservationService(
                    balanceEngine = balanceEngine,
                    executionRecordEngine = executionRecordEngine,
                    fundsReservationDao = fundsReservationDao,
            )

    // WebSocket / runtime foundation
    private val webSocketEventDispatcher =
            WebSocketEventDispatcher(containerScope, diagnosticTraceStore)
    /**
     * Receives the WebSocket client with no read timeout and the event dispatcher. The second init
     * block reaches that dispatcher through runtimeWebSocketClient.eventDispatcher to install
     * onJobAssigned, and sets onConnected on this client.
     */
    val runtimeWebSocketClient = RuntimeWebSocketClient(webSocketOkHttpClient, containerScope, webSocketEventDispatcher)
    /**
     * One diagnostics object shared by the API client and the bootstrap orchestrator.
     */
    val runtimeDiagnostics = RuntimeDiagnostics()

    /**
     * Private; it is the one HTTP client (20 s timeouts) behind SIM registration, event
     * publishing, runtime config, job dispatch, device trust publishing, job coordination and
     * bootstrap.
     */
    private val v2ApiClient =
            HustlerPayV2ApiClient(
                    client = okHttpClient,
                    runtimeDevicePrefs = runtimeDevicePrefs,
                    diagnostics = runtimeDiagnostics,
            )
    /**
     * Combines the API client with local SIM data; only bootstrap receives it.
     */
    private val simRegistrationService = SimRegistrationService(v2ApiClient, simInfoProvider)
    /**
     * Also handed to both SMS detection use cases in the init block.
     */
    private val runtimeEventPublisher: RuntimeEventPublisher =
            HustlerPayRuntimeEventPublisher(v2ApiClient, runtimeDevicePrefs)
    /**
     * Runtime config prefs are public here, but the service next to them also writes through the
     * same instance.
     */
    val runtimeConfigPrefs = RuntimeConfigPrefs(context)
    /**
     * Reads through the private API client and keeps results in runtimeConfigPrefs; bootstrap is
     * its only consumer here.
     */
    val runtimeConfigService = RuntimeConfigService(v2ApiClient, runtimeConfigPrefs)
    /**
     * One queue shared by the dispatcher, the session manager, the coordinator and bootstrap; all
     * four must see the same queue for jobs to move between them.
     */
    val executionJobQueue = ExecutionJobQueue()
    /**
     * Also given the diagnostic trace store; the init block calls its onJobAssigned and
     * onConnected from WebSocket callbacks.
     */
    val jobDispatcher = JobDispatcher(
        apiClient = v2ApiClient,
        runtimeDevicePrefs = runtimeDevicePrefs,
        jobQueue = executionJobQueue,
        traceStore = diagnosticTraceStore,
    )
    /**
     * Built on the shared job queue; the coordinator takes it as its session manager.
     */
    val executionSessionManager = ExecutionSessionManager(executionJobQueue)
    /**
     * Used by the device trust publisher and by bootstrap.
     */
    val deviceTelemetryReader = DeviceTelemetryReader(context)
    /**
     * Only given the context and not passed to any other object in this container; callers reach
     * it through this field.
     */
    val runtimeV2HeartbeatScheduler = RuntimeV2HeartbeatScheduler(context)

    // Override flow — cache des ajustements utilisateur sur les séquences USSD de base
    private val ussdFlowOverrideCache =
            UssdFlowOverrideCache(
                    networkProfileRepository = networkProfileRepository,
                    ussdFlowConfigRepository = ussdFlowConfigRepository,
                    scope = containerScope,
            )

    // Gateway / Security foundation
    val gatewayMigrationPrefs = GatewayMigrationPrefs(context)

    /** Fournisseur de clés Keystore. */
    val keystoreKeyProvider: KeystoreKeyProvider = KeystoreKeyProviderImpl(gatewayMigrationStore = gatewayMigrationPrefs)

    /** Chiffrement des PINs, injecté dans ConfigurePinUseCase / UnlockPinForTransactionUseCase. */
    private val pinCipherProvider: PinCipherProvider =
            PinCipherProviderImpl(keystoreKeyProvider = keystoreKeyProvider)

    /** Repository des PINs chiffrés. */
    val pinVaultRepository: PinVaultRepository =
            PinVaultRepositoryImpl(dao = pinVaultDao)

    /** Repository de session biométrique en mémoire. */
    val biometricSessionRepository: BiometricSessionRepository =
            BiometricSessionRepositoryImpl()

    /** Authentification biométrique. */
    val biometricAuthenticator: BiometricAuthenticator = BiometricAuthenticatorImpl(context)

    // Security audit logger
    val securityAuditLogger: SecurityAuditLogger =
            SecurityAuditLogger(
                    context = context,
                    deviceOwnerRepository = deviceOwnerRepository,
                    runtimeDeviceRepository = runtimeDeviceRepository,
                    userRepository = userRepository,
                    clockService = clockService,
            )

    // ── Device Trust Engine ──────────────────────────────────────
    /** Cache en mémoire du dernier snapshot de trust. */
    val deviceTrustCache: DeviceTrustCache = DeviceTrustCacheImpl()

    /** Publication du trust vers le backend. */
    val deviceTrustPublisher: DeviceTrustPublisher =
            DeviceTrustPublisherImpl(
                    v2ApiClient = v2ApiClient,
                    runtimeDevicePrefs = runtimeDevicePrefs,
                    telemetryReader = deviceTelemetryReader,
                    scope = containerScope,
            )

    /** Politique de trust (seuils par défaut). */
    val deviceTrustPolicy: TrustPolicy = DefaultTrustPolicy()

    /** Service de trust principal — agrège les détecteurs, score, publie, cache. */
    val deviceTrustService: DeviceTrustService =
            DeviceTrustServiceImpl(
                    detectors =
                            listOf(
                                    RootDetector(context),
                                    ApkSignatureVerifier(context),
                                    PlayIntegrityDetector(context),
                                    VpnProxyDetector(context),
                                    EmulatorDetector(context),
                                    AccessibilityDetector(context),
                                    DeveloperOptionsDetector(context),
                                    AdbDetector(context),
                            ),
                    policy = deviceTrustPolicy,
                    cache = deviceTrustCache,
                    publisher = deviceTrustPublisher,
                    runtimeDeviceRepository = runtimeDeviceRepository,
                    clock = { clockService.now() },
            )

    // ── SIM Trust Engine ──────────────────────────────────────────
    val simTrustCache: SimTrustCache = SimTrustCacheImpl()
    /**
     * Takes no arguments; SimTrustServiceImpl publishes through it.
     */
    val simTrustPublisher: SimTrustPublisher = SimTrustPublisherImpl()
    /**
     * maxSwaps and window are read from this policy once, when FlappingDetector is built below, so
     * the detector keeps those values for the container's lifetime.
     */
    val simTrustPolicy: SimTrustPolicy = DefaultSimTrustPolicy()
    /**
     * Seven detectors share the trusted-SIM and SIM-swap DAOs, which the self-certification job in
     * init writes to. That job calls invalidateCache() on this service after writing, so results
     * cached before certification are dropped.
     */
    val simTrustService: SimTrustService =
            SimTrustServiceImpl(
                    detectors =
                            listOf(
                                    IdentityDetector(),
                                    CertificationDetector(database.trustedSimDao()),
                                    SwapDetector(database.trustedSimDao(), database.simSwapDao()),
                                    FlappingDetector(
                                            database.simSwapDao(),
                                            simTrustPolicy.maxSwaps,
                                            simTrustPolicy.window,
                                    ),
                                    OperatorDetector(),
                                    CountryDetector(),
                                    NumberDetector(),
                            ),
                    trustPolicy = simTrustPolicy,
                    cache = simTrustCache,
                    publisher = simTrustPublisher,
                    simInfoProvider = simInfoProvider,
            )

    // ── Station Trust Engine ──────────────────────────────────────
    val stationTrustPublisher: StationTrustPublisher = StationTrustPublisherImpl()
    /**
     * Default policy used by the station trust service built next.
     */
    val stationTrustPolicy: StationTrustPolicy = DefaultStationTrustPolicy()
    /**
     * Composes the device and SIM trust services, so both must already be built; declaration order
     * ensures it.
     */
    val stationTrustService: StationTrustService =
            StationTrustServiceImpl(
                    deviceTrustService = deviceTrustService,
                    simTrustService = simTrustService,
                    trustPolicy = stationTrustPolicy,
                    publisher = stationTrustPublisher,
            )

    // ── Station Metadata Provider ───────────────────────────────
    val stationMetadataProvider: StationMetadataProvider =
            StationMetadataProviderImpl(getCurrentProfileUseCase = getCurrentProfileUseCase)

    // ── SIM Trust Restriction Provider ────────────────────────────
    val simTrustRestrictionProvider: SimTrustRestrictionProvider =
            SimTrustRestrictionProvider(simTrustService = simTrustService)

    // ── Station Trust Restriction Provider ───────────────────
    val stationTrustRestrictionProvider: StationTrustRestrictionProvider =
            StationTrustRestrictionProvider(
                    stationTrustService = stationTrustService,
                    stationMetadataProvider = stationMetadataProvider,
            )

    // ── Security Audit Use Cases ────────────────────────────────────
    val deviceTrustAuditUseCase = DeviceTrustAuditUseCase(securityAuditLogger = securityAuditLogger)
    /**
     * Paired with stationTrustAuditUseCase, both writing through the same SecurityAuditLogger as
     * the device audit use case.
     */
    val simTrustAuditUseCase = SimTrustAuditUseCase(securityAuditLogger = securityAuditLogger)
    /**
     * Exposed for callers; the observers registered in init call auditStationTrustEvent with the
     * container instead of holding this object directly.
     */
    val stationTrustAuditUseCase = StationTrustAuditUseCase(securityAuditLogger = securityAuditLogger)

    // ── Runtime Trust Policy ────────────────────────────────────
    /** Politique de trust au runtime. */
    val runtimeTrustPolicy: RuntimeTrustPolicy = DefaultRuntimeTrustPolicy()

    /** Restriction provider device trust, selon la politique runtime. */
    val deviceTrustRestrictionProvider: DeviceTrustRestrictionProvider =
            DeviceTrustRestrictionProvider(
                    deviceTrustService = deviceTrustService,
                    trustPolicy = runtimeTrustPolicy,
            )

    /**
     * Shares the private PIN cipher, the vault repository and the biometric session repository
     * with unlock, so a PIN stored here is readable by UnlockPinForTransactionUseCase.
     */
    val configurePinUseCase =
            ConfigurePinUseCase(
                    biometricAuthenticator = biometricAuthenticator,
                    pinCipherProvider = pinCipherProvider,
                    pinVaultRepository = pinVaultRepository,
                    biometricSessionRepository = biometricSessionRepository,
                    keyProvider = keystoreKeyProvider,
                    onboardingPrefs = onboardingPrefs,
                    securityAuditLogger = securityAuditLogger,
            )
    /**
     * Same collaborators as configuration, plus the gateway migration prefs and the metrics
     * collector. It is what ExecuteUssdTransactionUseCase calls to obtain the PIN.
     */
    val unlockPinForTransactionUseCase =
            UnlockPinForTransactionUseCase(
                    biometricAuthenticator = biometricAuthenticator,
                    pinCipherProvider = pinCipherProvider,
                    pinVaultRepository = pinVaultRepository,
                    biometricSessionRepository = biometricSessionRepository,
                    gatewayMigrationPrefs = gatewayMigrationPrefs,
                    keyProvider = keystoreKeyProvider,
                    onboardingPrefs = onboardingPrefs,
                    securityAuditLogger = securityAuditLogger,
                    metricsCollector = securityMetricsCollector,
            )
    /**
     * Works on the same in-memory session repository that configure and unlock use, so clearing it
     * affects the next unlock.
     */
    val clearBiometricSessionUseCase = ClearBiometricSessionUseCase(biometricSessionRepository)

    // ── Migration vers le Keystore gateway ──────────────────────────────
    val migrateToGatewayKeystoreUseCase =
            MigrateToGatewayKeystoreUseCase(
                    keystoreKeyProvider = keystoreKeyProvider,
                    pinVaultRepository = pinVaultRepository,
                    gatewayMigrationStore = gatewayMigrationPrefs,
            )

    // USSD et PIN
    // Overrides appliqués via UserOverridableUssdFlowCatalog
    val ussdProviderRegistry: UssdProviderRegistry =
            UssdProviderRegistryImpl(
                    catalogs =
                            listOf(
                                    UserOverridableUssdFlowCatalog(MtnGhanaFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(MtnBeninFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(CeltisBeninFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(MoovBeninFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(MtnTogoFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(MtnCoteDIvoireFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(MoovCoteDIvoireFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(MoovBurkinaFasoFlowCatalog(), ussdFlowOverrideCache),
                                    UserOverridableUssdFlowCatalog(OrangeBurkinaFasoFlowCatalog(), ussdFlowOverrideCache),
                            ),
                    overrideCache = ussdFlowOverrideCache,
            )
    // Parsers de réponses USSD par pays et opérateur
    val ussdResponseParserRegistry: UssdResponseParserRegistry =
            UssdResponseParserRegistry(
                    entries =
                            listOf(
                                    UssdResponseParserRegistry.Entry(
                                            Country.GHANA,
                                            "MTN",
                                            MtnUssdResponseParser(Country.GHANA.currencyCode),
                                    ),
                                    // Benin MTN
                                    UssdResponseParserRegistry.Entry(
                                            Country.BENIN,
                                            "MTN",
                                            MtnUssdResponseParser(Country.BENIN.currencyCode),
                                    ),
                                    // Benin Moov — parser dédié
                                    UssdResponseParserRegistry.Entry(
                                            Country.BENIN,
                                            "Moov",
                                            MoovUssdResponseParser,
                                    ),
                            ),
            )
    /**
     * Same three country and operator pairs as the response parser registry. These parsers take
     * the country's ISO code, while the response parsers take its currency code.
     */
    val confirmationParserRegistry: ConfirmationParserRegistry =
            ConfirmationParserRegistry(
                    entries =
                            listOf(
                                    ConfirmationParserRegistry.Entry(
                                            Country.GHANA,
                                            "MTN",
                                            MtnConfirmationParser(Country.GHANA.isoCode),
                                    ),
                                    // Benin MTN
                                    ConfirmationParserRegistry.Entry(
                                            Country.BENIN,
                                            "MTN",
                                            MtnConfirmationParser(Country.BENIN.isoCode),
                                    ),
                                    // Benin Moov — parser dédié
                                    ConfirmationParserRegistry.Entry(
                                            Country.BENIN,
                                            "Moov",
                                            MoovConfirmationParser(),
                                    ),
                            ),
            )
    // État de session USSD
    val ussdSessionManager = UssdSessionManager()
    /**
     * One channel shared with ExecuteUssdTransactionUseCase; any other holder must use this same
     * instance to exchange the PIN with it.
     */
    val pinHandoffChannel = PinHandoffChannel()

    /** @see UssdExecutionEngine */
    val ussdExecutor = UssdExecutor()

    // Live pipeline state for diagnostics
    val ussdDebugTrace = UssdDebugTrace()

    /**
     * Nullable and mutable, read through the prompter's hostProvider lambda on each prompt. A
     * prompt made while it is null receives null from the lambda.
     */
    var accessibilityOverlayHost: AccessibilityOverlayHost? = null
    /**
     * Captured by ExecuteUssdTransactionUseCase as a lambda rather than a value, so a dispatcher
     * assigned after construction is still seen when a transaction runs.
     */
    var liveUssdActionDispatcher: UssdActionDispatcher? = null

    // Overlay prompter for recipient confirmation
    val recipientConfirmationPrompter: RecipientConfirmationPrompter =
            OverlayRecipientConfirmationPrompter(
                    context = context,
                    hostProvider = { accessibilityOverlayHost },
            )

    /**
     * Pulls together PIN unlock, transaction storage, the USSD executor and session manager, the
     * PIN handoff, the live dispatcher lambda, recipient confirmation and both trace sinks.
     * UssdExecutionEngine is the only caller built here.
     */
    val executeUssdTransactionUseCase =
            ExecuteUssdTransactionUseCase(
                    unlockPinForTransactionUseCase = unlockPinForTransactionUseCase,
                    transactionRepository = transactionRepository,
                    ussdExecutor = ussdExecutor,
                    ussdSessionManager = ussdSessionManager,
                    pinHandoffChannel = pinHandoffChannel,
                    dispatcherProvider = { liveUssdActionDispatcher }, // Live binding: reads at execution time
                    ussdDebugTrace = ussdDebugTrace, // Pipeline diagnostic trace
                    deviceOwnerRepository = deviceOwnerRepository,
                    organizationRepository = organizationRepository,
                    recipientConfirmationPrompter = recipientConfirmationPrompter,
                    runtimeDeviceRepository = runtimeDeviceRepository,
                    diagnosticTraceStore = diagnosticTraceStore, // persistent USSD pipeline trace
            )

    /** Moteur d'exécution USSD, soumis aux restriction providers de trust. */
    val ussdExecutionEngine = UssdExecutionEngine(
        executeUseCase = { activity, flow, transaction, referenceId ->
            executeUssdTransactionUseCase(
                host = activity,
                flow = flow,
                transaction = transaction,
                traceId = referenceId,
            )
        },
        traceStore = diagnosticTraceStore,
        restrictionProviders = listOf(
            deviceTrustRestrictionProvider,
            simTrustRestrictionProvider,
            stationTrustRestrictionProvider,
        ),
    )

    // Use-cases métiers
    val resolveActiveSimForSlotUseCase =
            ResolveActiveSimForSlotUseCase(
                    simInfoProvider = simInfoProvider,
            )
    /**
     * Maps the active SIM for a slot to a carrier keyword via the SIM network associations; the
     * job context resolver depends on it.
     */
    val resolveSimCarrierKeywordUseCase =
            ResolveSimCarrierKeywordUseCase(
                    simNetworkAssociationRepository = simNetworkAssociationRepository,
                    resolveActiveSimForSlotUseCase = resolveActiveSimForSlotUseCase,
            )
    /**
     * Feeds ActiveWalletProfileRepositoryImpl, which is the wallet context's repository.
     */
    val getActiveNetworkProfilesUseCase =
            GetActiveNetworkProfilesUseCase(
                    networkProfileRepository = networkProfileRepository,
                    simNetworkAssociationRepository = simNetworkAssociationRepository,
            )

    // Wallet Context
    val activeWalletProfileRepository: ActiveWalletProfileRepository =
            ActiveWalletProfileRepositoryImpl(
                    getActiveNetworkProfilesUseCase = getActiveNetworkProfilesUseCase,
                    simNetworkAssociationRepository = simNetworkAssociationRepository,
                    pinVaultRepository = pinVaultRepository,
                    resolveActiveSimForSlotUseCase = resolveActiveSimForSlotUseCase,
            )
    /**
     * Builds its own ActiveWalletContextPrefs inline, so that prefs object is reachable only
     * through this context. The shared scope is passed in for its background work.
     */
    val activeWalletContext =
            ActiveWalletContext(
                    repository = activeWalletProfileRepository,
                    prefs = ActiveWalletContextPrefs(context),
                    scope = containerScope,
            )

    /**
     * Uses the same PIN cipher and PIN vault as the transaction PIN use cases, plus the active
     * wallet repository, so an agent PIN is set up against the currently active wallet's PIN data.
     */
    val configureAgentAccessPinUseCase =
            ConfigureAgentAccessPinUseCase(
                    agentAccessPinRepository = agentAccessPinRepository,
                    pinVaultRepository = pinVaultRepository,
                    activeWalletRepository = activeWalletProfileRepository,
                    pinCipherProvider = pinCipherProvider,
                    biometricAuthenticator = biometricAuthenticator,
            )

    /**
     * The coordinator reads holder.current through a lambda each time, so whatever activity is
     * registered there at execution time is used.
     */
    val foregroundActivityHolder = ForegroundActivityHolder()
    /**
     * Turns a job into an executable context using the carrier keyword, the USSD provider registry
     * (with user overrides) and network profiles.
     */
    val jobExecutionContextResolver = JobExecutionContextResolver(
        resolveSimCarrierKeywordUseCase = resolveSimCarrierKeywordUseCase,
        ussdProviderRegistry = ussdProviderRegistry,
        networkProfileRepository = networkProfileRepository,
        diagnosticTraceStore = diagnosticTraceStore,
        organizationRepository = organizationRepository,
        deviceOwnerRepository = deviceOwnerRepository,
    )
    /**
     * Room-backed, so processed job IDs persist across restarts. The coordinator uses it as its
     * dedup store.
     */
    val processedExecutionJobStore: ProcessedExecutionJobStore =
            RoomProcessedExecutionJobStore(database.processedExecutionJobDao())
    /**
     * Ties dispatcher, queue, context resolver, session manager and the USSD execution engine
     * together. wakeMainActivityCallback(this) receives the container while it is still being
     * constructed.
     */
    val jobExecutionCoordinator = JobExecutionCoordinator(
        jobDispatcher = jobDispatcher,
        jobQueue = executionJobQueue,
        executionContextResolver = jobExecutionContextResolver,
        sessionManager = executionSessionManager,
        executionEngine = ussdExecutionEngine,
        apiClient = v2ApiClient,
        runtimeDevicePrefs = runtimeDevicePrefs,
        runtimeEventPublisher = runtimeEventPublisher,
        foregroundActivityProvider = { foregroundActivityHolder.current },
        wakeMainActivity = wakeMainActivityCallback(this),
        dedupStore = processedExecutionJobStore,
        traceStore = diagnosticTraceStore,
    )
    /**
     * Built last among the runtime pieces because it needs the coordinator, the WebSocket client
     * and the trust and enrollment use cases. Reading the two enrollment use cases here forces
     * their lazy blocks.
     */
    val bootstrapOrchestrator = BootstrapOrchestrator(
        apiClient = v2ApiClient,
        simRegistrationService = simRegistrationService,
        websocketClient = runtimeWebSocketClient,
        runtimeDevicePrefs = runtimeDevicePrefs,
        runtimeDeviceRepository = runtimeDeviceRepository,
        simInfoProvider = simInfoProvider,
        runtimeConfigService = runtimeConfigService,
        eventDispatcher = webSocketEventDispatcher,
        diagnostics = runtimeDiagnostics,
        jobDispatcher = jobDispatcher,
        jobExecutionCoordinator = jobExecutionCoordinator,
        deviceTelemetryReader = deviceTelemetryReader,
        deviceTrustService = deviceTrustService,
        deviceTrustAuditUseCase = deviceTrustAuditUseCase,
        jobQueue = executionJobQueue,
        deviceEnrollmentUseCase = deviceEnrollmentUseCase,
        deviceRevocationUseCase = deviceRevocationUseCase,
    )

    // Réconciliation des transactions en attente
    val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase

    // Détection des transferts entrants
    val detectIncomingTransfersUseCase: DetectIncomingTransfersUseCase

    // Détection des transactions externes
    val detectExternalTransactionsUseCase: DetectExternalTransactionsUseCase

    // Use cases SMS
    val learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase

    // SMS evidence reader + parser engine

    val smsEvidenceReader: SmsEvidenceReader

    /**
     * Like the other vals declared without a value around it, Kotlin requires it to be assigned
     * exactly once in the init block below before construction ends.
     */
    val smsParserEngine: SmsParserEngine

    // WalletStateManager : façade centralisée
    val walletStateManager: WalletStateManager
    /**
     * Assigned in init from the context only, after the wallet state manager.
     */
    val balanceSynchronizationScheduler: BalanceSynchronizationScheduler

    // NetworkConnectivityObserver : réactivité au retour réseau
    val networkConnectivityObserver: NetworkConnectivityObserver

    /**
     * Assigned in init after the three SMS use cases it wraps, since it needs all of them.
     */
    val balanceSynchronizationService: BalanceSynchronizationService

    // Tool History
    val toolHistoryRepository: ToolHistoryRepository

    /**
     * Runs after every property declared above, and before the lazy backup and export properties
     * declared below it are set up. It assigns the pending vals in dependency order: SMS parsing,
     * then the use cases built on it, then synchronization.
     */
    init {
        // Job assigné via WebSocket → récupération par le JobDispatcher
        runtimeWebSocketClient.eventDispatcher.onJobAssigned = {
            containerScope.launch {
                // Runs before runPendingJobOnAssigned in the same coroutine, so that call always
                // comes after the dispatcher has handled the assignment. Neither call is wrapped
                // in try/catch.
                jobDispatcher.onJobAssigned()
                // Receives the container itself rather than individual services.
                runPendingJobOnAssigned(this@AppContainer)
            }
        }

        // Replaces any earlier onConnected handler on this client; it runs on each connection the
        // client reports.
        runtimeWebSocketClient.onConnected = {
            containerScope.launch {
                // Unlike the job-assigned handler, this one catches exceptions so a failure is
                // only logged.
                try {
                    // Completes before pollReconnectJob starts; if it throws, pollReconnectJob is
                    // skipped for that connection.
                    jobDispatcher.onConnected()
                    // Receives the container itself, like runPendingJobOnAssigned.
                    pollReconnectJob(this@AppContainer)
                } catch (e: Exception) {
                    // Logs only the exception message, not its stack trace.
                    Log.w("AppContainer", "onConnected → drainPendingAssignments escaped exception: ${e.message}")
                }
            }
        }

        // Auto-certification des SIMs au démarrage — chaque SIM
        // présente dans le téléphone est automatiquement certifiée pour le trust engine.
        containerScope.launch {
            // Runs on every container creation in the background; a failure anywhere inside is
            // caught at the end, and the remaining SIMs in the loop are then skipped.
            try {
                // Only the Available result is handled; any other SimSelectionResult leaves the
                // table untouched and the SIM trust cache is not invalidated.
                val simResult = simInfoProvider.getAvailableSims()
                // Smart cast lets the loop read simCards directly.
                if (simResult is SimSelectionResult.Available) {
                    // Same trusted-SIM table that CertificationDetector and SwapDetector read.
                    val simDao = database.trustedSimDao()
                    // One timestamp is shared by every row and history entry written in this pass.
                    val now = System.currentTimeMillis()
                    // Runs sequentially; each SIM's insert or update finishes before the next SIM
                    // is looked up.
                    for (simInfo in simResult.simCards) {
                        // SIM_1 maps to 0 and every other slot maps to 1. Example: a SIM in SIM_2
                        // with subscriptionId 7 gets slot 1.
                        val logicalSlot = if (simInfo.slot == SimSlot.SIM_1) 0 else 1
                        // The lookup is by logical slot only, so an existing row for the slot is
                        // kept whatever subscription it was created for.
                        val existing = simDao.getByLogicalSlot(logicalSlot)
                        // A new slot gets a self-certified row and a history entry. A row already
                        // CERTIFIED gets neither, so a restart does not add duplicate history.
                        if (existing == null) {
                            // The simId built below is "self_cert_slot_" + slot + "_" +
                            // subscriptionId, e.g. "self_cert_slot_1_7". physicalSlot is set equal
                            // to logicalSlot.
                            simDao.insert(
                                TrustedSimEntity(
                                    simId = "self_cert_slot_${logicalSlot}_${simInfo.subscriptionId}",
                                    simFingerprint = null,
                                    deviceBindingId = null,
                                    stationId = null,
                                    carrierId = simInfo.carrierName,
                                    countryCode = simInfo.countryIso,
                                    subscriptionId = simInfo.subscriptionId,
                                    logicalSlot = logicalSlot,
                                    physicalSlot = logicalSlot,
                                    simIdentityStatus = "PHYSICAL",
                                    certificationSource = "SELF_CERTIFICATION",
                                    certificationStatus = "CERTIFIED",
                                    firstSeenAt = now,
                                    lastUpdatedAt = now,
                                ),
                            )
                            // Uses the same simId string as the inserted row, with a null old
                            // status because the slot had no row before.
                            recordSimCertification("self_cert_slot_${logicalSlot}_${simInfo.subscriptionId}", null, now)
                            // Logs the slot and carrier name, not the subscription ID.
                            Log.i("AppContainer", "SIM auto-certifiée slot=$logicalSlot carrier=${simInfo.carrierName}")
                        } else if (existing.certificationStatus != "CERTIFIED") {
                            // Only the status and update time change; carrier, country and
                            // subscription fields of the existing row stay as they were.
                            simDao.updateCertificationStatus(
                                existing.simId,
                                "CERTIFIED",
                                now,
                            )
                            // Records the status the row had before this update as the old status.
                            recordSimCertification(existing.simId, existing.certificationStatus, now)
                            // Log line for the status-upgrade path; it also shows the slot and
                            // carrier.
                            Log.i("AppContainer", "SIM mise à jour CERTIFIED slot=$logicalSlot carrier=${simInfo.carrierName}")
                        }
                    }
                    // Called once after the loop, even when no row changed, so SIM trust results
                    // are always recomputed after this pass.
                    simTrustService.invalidateCache()
                    // Logged only on the Available path, after invalidation.
                    Log.i("AppContainer", "SIM auto-certification terminée — SimTrust cache invalidé")
                }
            } catch (e: Exception) {
                // Catches failures from the SIM lookup, inserts, updates and history writes alike;
                // only the message is logged.
                Log.w("AppContainer", "SIM auto-certification échouée: ${e.message}")
            }
        }

        // Parsing SMS
        smsEvidenceReader = SmsEvidenceReader(context)
        // Two parsers in this order, plus known-SIM data from the shared SIM provider and an
        // in-memory merchant provider. Reconciliation and both detection use cases share this one
        // engine.
        smsParserEngine = SmsParserEngine(
            parsers = listOf(
                MoovParser(),
                MtnParser(),
            ),
            knownSimProvider = SimInfoKnownSimProvider(simInfoProvider),
            merchantProvider = InMemoryMerchantAccountProvider(),
        )

        // Use cases SMS
        learnContactFromTransactionUseCase = LearnContactFromTransactionUseCase(
            contactRepository = contactRepository,
        )
        // Shares the evidence reader and parser engine with the detection use cases, and reaches
        // funds reservations so that settled or failed transactions can act on reserved amounts.
        reconcilePendingTransactionsUseCase = ReconcilePendingTransactionsUseCase(
            transactionRepository = transactionRepository,
            smsEvidenceReader = smsEvidenceReader,
            learnContactFromTransactionUseCase = learnContactFromTransactionUseCase,
            smsParserEngine = smsParserEngine,
            fundsReservationService = fundsReservationService,
        )
        // Transferts entrants : watermark séparé, solde partagé via latestWalletBalancePrefs
        detectIncomingTransfersUseCase = DetectIncomingTransfersUseCase(
            smsEvidenceReader = smsEvidenceReader,
            incomingTransferEventRepository = incomingTransferEventRepository,
            transactionRepository = transactionRepository,
            latestWalletBalancePrefs = latestWalletBalancePrefs,
            smsParserEngine = smsParserEngine,
            balanceEngine = balanceEngine,
            scanWatermarkStore = incomingTransferScanWatermarkPrefs,
            runtimeEventPublisher = runtimeEventPublisher,
            appVersion = VersionManager.info.versionName,
            networkProfileRepository = networkProfileRepository,
        )
        // Transactions externes
        detectExternalTransactionsUseCase = DetectExternalTransactionsUseCase(
            smsEvidenceReader = smsEvidenceReader,
            transactionRepository = transactionRepository,
            smsParserEngine = smsParserEngine,
            scanWatermarkStore = externalTransactionScanWatermarkPrefs,
            networkProfileRepository = networkProfileRepository,
            runtimeEventPublisher = runtimeEventPublisher,
            appVersion = VersionManager.info.versionName,
        )
        // Needs the three SMS use cases assigned just above plus the USSD session manager, so it
        // must come after them. It also receives the shared scope and the wallet snapshot store.
        balanceSynchronizationService = BalanceSynchronizationService(
            balanceEngine = balanceEngine,
            executionRecordEngine = executionRecordEngine,
            reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
            detectIncomingTransfersUseCase = detectIncomingTransfersUseCase,
            detectExternalTransactionsUseCase = detectExternalTransactionsUseCase,
            ussdSessionManager = ussdSessionManager,
            scope = containerScope,
            walletBalanceSnapshotStore = walletBalanceSnapshotStore,
        )
        // WalletStateManager : façade centralisée
        walletStateManager = WalletStateManagerImpl(
            balanceSynchronizationService = balanceSynchronizationService,
            balanceEngine = balanceEngine,
        )
        // Scheduler de synchronisation
        balanceSynchronizationScheduler = BalanceSynchronizationScheduler(
            context = context,
        )
        // NetworkConnectivityObserver : déclenche une synchronisation au retour réseau
        networkConnectivityObserver = NetworkConnectivityObserver(
            context = context,
            onNetworkAvailable = {
                containerScope.launch {
                    // Launched on the shared scope, so the observer callback returns at once; the
                    // work gets the whole container.
                    syncBalanceOnNetworkRecovery(this@AppContainer)
                }
            },
        )

        // Wraps the DAO fetched at the top of the class; assigned here with the other late vals.
        toolHistoryRepository = ToolHistoryRepositoryImpl(toolHistoryDao)

        // Observateur SIM Trust : audit des changements
        simTrustService.registerObserver(object : SimTrustObserver {
            // The callback itself does no work; it launches on the container scope so the audit
            // does not run on the caller's thread.
            override fun onSimTrustChanged(event: SimTrustEvent) {
                // Each event gets its own coroutine, so audits for separate events are not ordered
                // relative to one another.
                containerScope.launch {
                    // Receives the container and the event; the audit use cases above are
                    // reachable from it.
                    auditSimTrustEvent(this@AppContainer, event)
                }
            }
        })

        // Observateur Station Trust : audit des changements
        stationTrustService.registerObserver(object : StationTrustObserver {
            // Mirrors the SIM observer, for station trust changes.
            override fun onStationTrustChanged(event: StationTrustEvent) {
                // Each station event is likewise audited in its own coroutine on
                // Dispatchers.Default.
                containerScope.launch {
                    // Receives the container and the event, like the SIM audit call.
                    auditStationTrustEvent(this@AppContainer, event)
                }
            }
        })

    }

    // Backup & restauration
    val databaseBackupUseCase: DatabaseBackupUseCase by lazy {
        // Built on first read and gets the whole database plus the current-profile use case;
        // nothing in construction reads it.
        DatabaseBackupUseCase(context, database, getCurrentProfileUseCase)
    }
    /**
     * Only needs GetCurrentProfileUseCase, shared with the backup use case above.
     */
    val backupValidationUseCase: BackupValidationUseCase by lazy {
        // The profile use case is an eager val, so it exists by the time this lazy block runs.
        BackupValidationUseCase(getCurrentProfileUseCase)
    }
    /**
     * Gets the same database object that every DAO above came from, not a new one.
     */
    val restoreDatabaseUseCase: RestoreDatabaseUseCase by lazy {
        // Takes only the context and the database.
        RestoreDatabaseUseCase(context, database)
    }

    // Export/Import unifié
    val unifiedExportUseCase: UnifiedExportUseCase by lazy {
        // Built on first read; it works directly on the database rather than through repositories.
        UnifiedExportUseCase(context, database)
    }
    /**
     * Lazy like the export; unlike it, it receives no context.
     */
    val unifiedImportUseCase: UnifiedImportUseCase by lazy {
        // Takes only the database.
        UnifiedImportUseCase(database)
    }


    /** Historique de certification : une ligne par auto-certification (statut CERTIFIED). */
    private suspend fun recordSimCertification(simId: String, oldStatus: String?, now: Long) {
        // Writes one history row per call with newStatus CERTIFIED and source SELF_CERTIFICATION.
        // It is called only from the self-certification job, after the matching insert or status
        // update.
        database.simCertificationHistoryDao().insert(
            SimCertificationHistoryEntity(
                simId = simId, oldStatus = oldStatus, newStatus = "CERTIFIED",
                source = "SELF_CERTIFICATION", changedAt = now,
            ),
        )
    }

    /**
     * Internal, and not called from this class's own code.
     */
    internal fun wakeMainActivity() {
        // Targets MainActivity explicitly, using the context the container was built with.
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when startActivity is called from a context that is not an
            // Activity. REORDER_TO_FRONT brings an existing MainActivity in the task to the front
            // instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                // Combined with a bitwise or, so both flags are set together.
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        // Called directly on the container's context, so the flags above decide how the activity
        // is started.
        context.startActivity(intent)
    }
}
