/*
 * Keeps one balance snapshot per SIM in memory as a StateFlow and mirrors writes to the database
 * through the DAO. Construction launches a load of stored rows in the given scope. saveIfNewer
 * resolves the SIM id, skips older snapshots, replaces the in-memory entry and then upserts in the
 * background. Reads only consult memory, so they miss stored rows until that load completes.
 */
package com.galriren.momoassistant.data.local.prefs

import com.galriren.momoassistant.core.finance.balance.BalanceSnapshot
import com.galriren.momoassistant.core.finance.balance.SimResolver
import com.galriren.momoassistant.core.finance.balance.WalletBalanceStore
import com.galriren.momoassistant.data.local.dao.BalanceSnapshotDao
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.data.local.mapper.toEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Stores per-SIM balance snapshots backed by [BalanceSnapshotDao].
 *
 * On construction it loads existing snapshots from the database into an
 * in-memory [StateFlow]. Writes update both the in-memory state (synchronously)
 * and persist to the database (asynchronously).
 */
class WalletBalanceSnapshotStore(
    private val dao: BalanceSnapshotDao,
    private val scope: CoroutineScope,
    private val simResolver: SimResolver? = null,
) : WalletBalanceStore {

    private val _allSnapshotsFlow = MutableStateFlow<List<BalanceSnapshot>>(emptyList())
    override val allSnapshotsFlow: StateFlow<List<BalanceSnapshot>> = _allSnapshotsFlow.asStateFlow()

    init {
        scope.launch {
            val all = dao.getAll()
            // Snapshots saved before the load finished are kept over the stored ones.
            _allSnapshotsFlow.update { saved -> all.map { it.toDomain() }.filter { stored -> saved.none { it.simId == stored.simId } } + saved }
        }
    }

    override fun get(simId: String): BalanceSnapshot? =
        _allSnapshotsFlow.value.find { it.simId == simId }

    override fun getAll(): List<BalanceSnapshot> = _allSnapshotsFlow.value

    override fun saveIfNewer(snapshot: BalanceSnapshot) {
        // The id comes from the resolver when one is set and it returns non-null, otherwise from
        // the snapshot itself; if neither gives an id, the snapshot is dropped.
        val resolvedSimId = simResolver?.resolveSimId(snapshot.simId, snapshot.subscriptionId)
            ?: snapshot.simId ?: return
        val actual = if (snapshot.simId != resolvedSimId) snapshot.copy(simId = resolvedSimId) else snapshot

        val existing = get(resolvedSimId)
        // Only a strictly newer existing snapshot blocks the write: with an existing 1000, a new
        // 1000 replaces it and a new 999 is ignored.
        if (existing != null && existing.verifiedAtMillis > actual.verifiedAtMillis) return

        // Filtering out the SIM before appending keeps one entry per id, and memory changes here
        // before the database write.
        _allSnapshotsFlow.value = _allSnapshotsFlow.value.filter { it.simId != resolvedSimId } + actual

        scope.launch {
            dao.upsert(actual.toEntity())
        }
    }
}
