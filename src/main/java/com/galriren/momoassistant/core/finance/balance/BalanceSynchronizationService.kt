/*
 * Keeps walletStates, a map from SIM id to computed BalanceState, up to date. Snapshot changes and
 * SNAPSHOT_UPDATED only recompute the states. A full synchronize runs the three detection use
 * cases under a mutex, stamps lastSyncAtMillis and recomputes. PERIODIC and NETWORK_RECOVERY fall
 * back to a plain recompute while a USSD session is neither idle nor terminal, whereas
 * TRANSACTION_COMPLETED always synchronizes.
 */
package com.galriren.momoassistant.core.finance.balance

import android.util.Log
import com.galriren.momoassistant.core.finance.records.ExecutionRecordEngine
import com.galriren.momoassistant.domain.usecase.ExternalTransactionDetectionTrigger
import com.galriren.momoassistant.domain.usecase.IncomingTransferDetectionTrigger
import com.galriren.momoassistant.domain.usecase.PendingReconciliationTrigger
import com.galriren.momoassistant.service.accessibility.UssdSessionManager
import com.galriren.momoassistant.service.accessibility.UssdSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Synchronisation du solde : rapproche les transactions PENDING, détecte les transferts entrants
 * puis les opérations externes dans les SMS, et recalcule [walletStates] (solde vérifié, retenu,
 * disponible par SIM). Les passes sont sérialisées ; les déclencheurs de fond attendent la fin
 * d'une session USSD en cours.
 */
class BalanceSynchronizationService(
    private val balanceEngine: BalanceEngine,
    private val executionRecordEngine: ExecutionRecordEngine,
    private val reconcilePendingTransactionsUseCase: PendingReconciliationTrigger,
    private val detectIncomingTransfersUseCase: IncomingTransferDetectionTrigger,
    private val detectExternalTransactionsUseCase: ExternalTransactionDetectionTrigger,
    private val ussdSessionManager: UssdSessionManager,
    scope: CoroutineScope,
    private val walletBalanceSnapshotStore: WalletBalanceStore
) {
    /**
     * Replaced as a whole on each refresh; a snapshot with a null simId never appears in it.
     */
    private val _walletStates = MutableStateFlow<Map<String, BalanceState>>(emptyMap())
    val walletStates: StateFlow<Map<String, BalanceState>> = _walletStates.asStateFlow()

    private val syncMutex = Mutex()
    /**
     * Zero until the first synchronize finishes, so states computed before then carry
     * lastSyncAtMillis 0. Volatile because it is written under the mutex but read by refreshes
     * that do not take it.
     */
    @Volatile private var lastSyncAtMillis = 0L

    init {
        // Tout nouvel instantané (SMS, consultation) met à jour les états sans attendre une synchro.
        scope.launch {
            // This collector runs for the lifetime of the scope passed in; it recomputes every
            // state, not only the one for the SIM that changed.
            walletBalanceSnapshotStore.allSnapshotsFlow.collect { refreshWalletStates() }
        }
    }

    suspend fun onTriggered(trigger: BalanceSyncTrigger) {
        Log.d(TAG, "trigger=$trigger")
        when (trigger) {
            BalanceSyncTrigger.SNAPSHOT_UPDATED -> refreshWalletStates()
            BalanceSyncTrigger.TRANSACTION_COMPLETED -> synchronize()
            BalanceSyncTrigger.PERIODIC,
            BalanceSyncTrigger.NETWORK_RECOVERY -> if (isUssdSessionActive()) {
                Log.d(TAG, "session USSD en cours — synchro $trigger reportée")
                refreshWalletStates()
            } else {
                synchronize()
            }
        }
    }

    /** Une passe complète ; l'échec d'une étape est journalisé et n'empêche pas les suivantes. */
    suspend fun synchronize() = syncMutex.withLock {
        step("reconcileAllPending") { reconcilePendingTransactionsUseCase.reconcileAllPending() }
        step("detectIncomingTransfers") { detectIncomingTransfersUseCase.detectForSync() }
        step("detectExternalTransactions") { detectExternalTransactionsUseCase.detectForSync() }
        // Stamped even when every step failed, because step swallows Exceptions.
        lastSyncAtMillis = System.currentTimeMillis()
        refreshWalletStates()
    }

    /**
     * The block's result is only logged. Only Exception is caught, so an Error leaves the pass,
     * and withLock still releases the mutex.
     */
    private suspend fun step(name: String, block: suspend () -> Any) {
        try {
            Log.d(TAG, "$name -> ${block()}")
        } catch (e: Exception) {
            Log.w(TAG, "$name a échoué : ${e.message}")
        }
    }

    private suspend fun refreshWalletStates() {
        val now = System.currentTimeMillis()
        val states = walletBalanceSnapshotStore.getAll().mapNotNull { snapshot ->
            val simId = snapshot.simId ?: return@mapNotNull null
            // Prefers the engine's current value for the SIM and falls back to the listed snapshot
            // when the engine has none.
            val current = balanceEngine.current(simId) ?: snapshot
            // Held amounts come from the SIM's active reservations as of now. The stamp is then
            // overwritten with the service's own last sync time.
            simId to WalletCalculator.compute(current, executionRecordEngine.activeReservations(simId), now)
                .copy(lastSyncAtMillis = lastSyncAtMillis)
        }.toMap()
        _walletStates.value = states
    }

    private fun isUssdSessionActive(): Boolean {
        val state = ussdSessionManager.currentState
        // Active means neither IDLE nor a terminal state.
        return state != UssdSessionState.IDLE && !state.isTerminal
    }

    private companion object {
        const val TAG = "TgaBalanceSync"
    }
}
