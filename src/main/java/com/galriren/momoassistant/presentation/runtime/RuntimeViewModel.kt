/*
 * Drives the runtime console. A local MutableStateFlow holds the identity and balances read from
 * preferences, the busy flag and the last message, and uiState merges it with device status,
 * socket state, execution sessions and config from their services. Every public action goes
 * through run, which refuses to start while another action is in flight. It runs the suspend block
 * in viewModelScope, turns exceptions into an error message, then re-reads identity and balances
 * from preferences. testBalanceCheck also builds a balance-check transaction, runs it through the
 * USSD engine and stores any parsed balance for its SIM slot.
 */
package com.galriren.momoassistant.presentation.runtime

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.ussd.DefaultUssdResponseParser
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.data.local.prefs.LastBalanceSnapshotPrefs
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.RuntimeStatus
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.RuntimeDeviceRepository
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionResult
import com.galriren.momoassistant.runtime.v2.BootstrapOrchestrator
import com.galriren.momoassistant.runtime.v2.JobDispatcher
import com.galriren.momoassistant.runtime.v2.JobExecutionCoordinator
import com.galriren.momoassistant.runtime.v2.RuntimeConfigService
import com.galriren.momoassistant.runtime.v2.RuntimeV2HeartbeatScheduler
import com.galriren.momoassistant.runtime.v2.RuntimeWebSocketClient
import com.galriren.momoassistant.runtime.v2.engine.ussd.UssdExecutionEngine
import com.galriren.momoassistant.runtime.v2.session.ExecutionSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Identité runtime lue dans les préférences. */
data class RuntimeIdentity(
    val baseUrl: String? = null,
    val email: String? = null,
    val nodeId: String? = null,
    val runtimeId: String? = null,
    val isBootstrapped: Boolean = false
)

/**
 * status, connection, sessions and hasConfig are overwritten by the combine in uiState, so their
 * values in the local flow never reach the screen. identity, balances, isBusy and message come
 * only from the local flow.
 */
data class RuntimeUiState(
    val identity: RuntimeIdentity = RuntimeIdentity(),
    val status: RuntimeStatus = RuntimeStatus.UNREGISTERED,
    val connection: RuntimeWebSocketClient.ConnectionState = RuntimeWebSocketClient.ConnectionState.DISCONNECTED,
    /** Sessions d'exécution : id du job → état courant. */
    val sessions: List<Pair<String, String>> = emptyList(),
    val hasConfig: Boolean = false,
    val balances: Map<SimSlot, LastBalanceSnapshotPrefs.Snapshot> = emptyMap(),
    val isBusy: Boolean = false,
    val message: String? = null
)

/** Console du runtime gateway v2 : enregistrement, connexion, heartbeat, jobs et sessions. */
class RuntimeViewModel(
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
    private val jobExecutionCoordinator: JobExecutionCoordinator
) : ViewModel() {
    // Preferences are read synchronously while the view model is constructed, so the first state
    // already shows the stored identity and balances.
    private val local = MutableStateFlow(RuntimeUiState(identity = readIdentity(), balances = readBalances()))

    // Emits whenever any of the five sources emits. A session's current state is only sampled when
    // one of them emits. The upstream stays active for 5 seconds after the last subscriber leaves.
    // The initial value is the local state, which has default remote fields until the first
    // combined emission.
    val uiState: StateFlow<RuntimeUiState> = combine(
        local,
        runtimeDeviceRepository.observeCurrent(),
        runtimeWebSocketClient.connectionState,
        executionSessionManager.sessions,
        runtimeConfigService.config
    ) { state, device, connection, sessions, config ->
        state.copy(
            status = device?.status ?: RuntimeStatus.UNREGISTERED,
            connection = connection,
            sessions = sessions.values.map { it.jobId to it.state.value.toString() },
            hasConfig = config != null
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), local.value)

    // Re-read after every action, so preferences written by an action, such as cleared
    // credentials, show up straight away.
    private fun readIdentity() = RuntimeIdentity(
        baseUrl = runtimeDevicePrefs.getBaseUrl(),
        email = runtimeDevicePrefs.getEmail(),
        nodeId = runtimeDevicePrefs.getNodeId(),
        runtimeId = runtimeDevicePrefs.getRuntimeId(),
        isBootstrapped = runtimeDevicePrefs.isBootstrapped()
    )

    // Looks up each SIM slot by its ordinal. Slots without a stored snapshot are left out of the
    // map.
    private fun readBalances(): Map<SimSlot, LastBalanceSnapshotPrefs.Snapshot> =
        SimSlot.entries.mapNotNull { slot -> lastBalanceSnapshotPrefs.get(slot.ordinal)?.let { slot to it } }.toMap()

    /** Exécute une action en signalant l'occupation, puis relit l'identité et le message de fin. */
    private fun run(action: suspend () -> String) {
        // A call made while busy is dropped, not queued, and nothing tells the caller.
        if (local.value.isBusy) return
        // Clears the previous message so the bar only shows the outcome of the action now running.
        local.value = local.value.copy(isBusy = true, message = null)
        viewModelScope.launch {
            // Whatever the action returns, or the text of any exception it throws, becomes the
            // final message. Either way the busy flag is reset below.
            val message = try {
                action()
            } catch (e: Exception) {
                "Erreur : ${e.message ?: e.javaClass.simpleName}"
            }
            local.value = local.value.copy(
                isBusy = false,
                message = message,
                identity = readIdentity(),
                balances = readBalances()
            )
        }
    }

    // On success the heartbeat is scheduled and the message names the new runtime id. On failure
    // only the error text is shown and no heartbeat is scheduled.
    fun connect(baseUrl: String, email: String, password: String) = run {
        bootstrapOrchestrator.bootstrap(baseUrl, email, password).fold(
            onSuccess = {
                runtimeV2HeartbeatScheduler.schedule()
                "Runtime enregistré : ${it.runtimeId}"
            },
            onFailure = { "Échec de l'enregistrement : ${it.message}" }
        )
    }

    fun reconnect() = run {
        bootstrapOrchestrator.resume()
        "Reconnexion demandée"
    }

    // The orchestrator is reset first, then the heartbeat is cancelled and the stored credentials
    // are cleared. The identity re-read in run then shows the cleared values.
    fun reset() = run {
        bootstrapOrchestrator.reset()
        runtimeV2HeartbeatScheduler.cancel()
        runtimeDevicePrefs.clearCredentials()
        "Runtime réinitialisé"
    }

    fun sendHeartbeat() = run {
        bootstrapOrchestrator.sendPeriodicHeartbeat()
        "Heartbeat envoyé"
    }

    fun refreshConfig() = run {
        // A null result from refresh is reported as unavailable.
        if (runtimeConfigService.refresh() != null) "Configuration mise à jour" else "Configuration indisponible"
    }

    // The message shows how many assignments the dispatcher drained.
    fun pollJobs() = run {
        "${jobDispatcher.drainPendingAssignments()} job(s) reçu(s)"
    }

    fun runNextJob() = run {
        if (jobExecutionCoordinator.executeNextPendingJob()) "Job exécuté" else "Aucun job en attente"
    }

    /** Essai local du moteur USSD : consultation du solde sur le premier profil actif. */
    fun testBalanceCheck(activity: FragmentActivity) = run {
        // first() takes the current profile list once. The first enabled profile is used; if none
        // is enabled, the action ends with a message.
        val profile = networkProfileRepository.getAll().first().firstOrNull { it.isEnabled }
            ?: return@run "Aucun profil réseau actif"
        // If the profile matches no operator, the first Operator entry is used. A balance check
        // carries an amount of 0.0.
        val transaction = Transaction(
            country = profile.country,
            operator = profile.matchedOperator() ?: Operator.entries.first(),
            transactionType = TransactionType.BALANCE_CHECK,
            amount = 0.0,
            networkProfileId = profile.id
        )
        // If the catalog has no flow for this transaction, the action ends with a message and the
        // engine is not called.
        val flow = ussdProviderRegistry.getCatalog(profile).getFlow(transaction)
            ?: return@run "Pas de flux USSD pour la consultation du solde"
        when (val outcome = ussdExecutionEngine.execute(activity, flow, transaction, null)) {
            is UssdExecutionEngine.Outcome.Blocked -> "Bloqué : ${outcome.reason}"
            is UssdExecutionEngine.Outcome.Executed -> when (val result = outcome.result) {
                is ExecuteUssdTransactionResult.Completed -> {
                    // Solde lu dans la réponse : dernier relevé du slot SIM, affiché par cet écran.
                    result.transaction.resultMessage?.let(DefaultUssdResponseParser::parseBalance)?.let {
                        // A snapshot is saved only when the reply text parses as a balance, and it
                        // is stamped with the current time. run then re-reads balances, so the
                        // screen shows it at once.
                        lastBalanceSnapshotPrefs.save(
                            result.transaction.simSlot.ordinal,
                            LastBalanceSnapshotPrefs.Snapshot(it.balance, System.currentTimeMillis())
                        )
                    }
                    "${result.transaction.status.name} : ${result.transaction.resultMessage.orEmpty()}"
                }
                is ExecuteUssdTransactionResult.PinUnavailable -> "Refusé : ${result.reason.orEmpty()}"
                else -> result.javaClass.simpleName
            }
        }
    }
}

/**
 * Holds the thirteen dependencies and passes them to RuntimeViewModel in constructor order.
 */
class RuntimeViewModelFactory(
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
    private val jobExecutionCoordinator: JobExecutionCoordinator
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for RuntimeViewModel or any supertype of it, so such a request also receives
        // a RuntimeViewModel.
        if (modelClass.isAssignableFrom(RuntimeViewModel::class.java)) {
            // The cast is unchecked because T is erased; the isAssignableFrom test above is what
            // makes it hold.
            @Suppress("UNCHECKED_CAST")
            return RuntimeViewModel(
                runtimeDeviceRepository, runtimeDevicePrefs, lastBalanceSnapshotPrefs, bootstrapOrchestrator,
                runtimeWebSocketClient, runtimeConfigService, runtimeV2HeartbeatScheduler, jobDispatcher,
                executionSessionManager, ussdExecutionEngine, networkProfileRepository, ussdProviderRegistry,
                jobExecutionCoordinator
            ) as T
        }
        // Any other class is refused, so this factory serves only RuntimeViewModel.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
