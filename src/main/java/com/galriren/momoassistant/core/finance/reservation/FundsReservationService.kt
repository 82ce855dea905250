package com.galriren.momoassistant.core.finance.reservation

import android.util.Log

import com.galriren.momoassistant.core.finance.balance.BalanceProvider
import com.galriren.momoassistant.core.finance.balance.ProjectedBalanceCalculator
import com.galriren.momoassistant.core.finance.records.ExecutionRecord
import com.galriren.momoassistant.core.finance.records.ExecutionRecordEngine
import com.galriren.momoassistant.core.finance.records.ExecutionRecordType
import com.galriren.momoassistant.data.local.dao.FundsReservationDao
import com.galriren.momoassistant.data.local.entity.FundsReservationEntity
import com.galriren.momoassistant.data.local.mapper.toDomain
import com.galriren.momoassistant.domain.model.TransactionStatus

/**
 * Moteur de réservation de fonds : refuse une réservation pour un montant que la balance
 * (projetée des réservations actives) ne couvre pas.
 */
class FundsReservationService(
    private val balanceEngine: BalanceProvider,
    private val executionRecordEngine: ExecutionRecordEngine,
    private val fundsReservationDao: FundsReservationDao,
    private val clock: () -> Long = System::currentTimeMillis
) {

    companion object {
        /** Durée de vie max d'une réservation active avant son expiration. */
        const val RESERVATION_TTL_MILLIS = 15L * 60 * 1000

        private const val TAG = "TgaReservation"
    }

    /**
     * Tente de réserver [amount] sur [simId]. Si la balance projetée restante est
     * suffisante, une [FundsReservationEntity] ACTIVE est créée (et le RESERVATION
     * record correspondant pour l'audit). Sinon, aucune réservation n'est créée.
     */
    suspend fun canReserve(simId: String, amount: Double, reference: String): FundsReservationResult {
        val now = clock()
        // Expire first so that holds older than the TTL get their RELEASE record before the active
        // reservations are read, and no longer reduce the available balance.
        expireStaleReservations(simId, now)

        // With no snapshot, nothing is reserved and BalanceUnknown is returned. Stale reservations
        // have still been expired.
        val snapshot = balanceEngine.current(simId)
            ?: return FundsReservationResult.BalanceUnknown.also {
                Log.d(TAG, "canReserve simId=$simId amount=$amount reference=$reference REFUSED reason=\"aucun BalanceSnapshot connu\"")
            }

        val activeReservations = executionRecordEngine.activeReservations(simId)
        val projected = ProjectedBalanceCalculator.compute(snapshot, activeReservations, now)

        // An amount equal to the available balance is accepted. With available=500.0, a request
        // for 500.0 is reserved.
        if (projected.availableBalance < amount) {
            Log.d(TAG, "canReserve simId=$simId amount=$amount reference=$reference REFUSED available=${projected.availableBalance} held=${projected.heldAmount}")
            return FundsReservationResult.InsufficientFunds(projected.availableBalance, amount)
        }

        // The RESERVATION record is written before the entity is inserted. The next canReserve
        // computes its holds from activeReservations of the record engine, not from the DAO.
        executionRecordEngine.record(
            ExecutionRecord(
                simId = simId,
                type = ExecutionRecordType.RESERVATION,
                amount = amount,
                reference = reference,
                timestamp = now
            )
        )
        val entity = FundsReservationEntity(
            reference = reference,
            simId = simId,
            amount = amount,
            status = "ACTIVE",
            createdAtMillis = now
        )
        val id = fundsReservationDao.insert(entity)
        Log.d(TAG, "canReserve simId=$simId amount=$amount reference=$reference RESERVED available_before=${projected.availableBalance}")
        // The entity was built without an id, so the id returned by insert is copied in before
        // mapping.
        return FundsReservationResult.Reserved(entity.copy(id = id).toDomain())
    }

    /** Associe une réservation à la transaction créée pour qu'elle puisse être résolue par son identifiant. */
    suspend fun attachTransaction(reference: String, transactionId: Long) {
        fundsReservationDao.updateTransactionId(reference, transactionId)
    }

    /** Fonds effectivement dépensés : la réservation passe à EXECUTED. */
    suspend fun commit(reference: String) = resolve(reference, ExecutionRecordType.EXECUTION, FundsReservationStatus.EXECUTED)

    /** Fonds libérés sans avoir été dépensés : la réservation passe à RELEASED. */
    suspend fun release(reference: String) = resolve(reference, ExecutionRecordType.RELEASE, FundsReservationStatus.RELEASED)

    /**
     * Résout la réservation associée à une transaction selon son statut final :
     * SUCCESS -> commit, FAILED/CANCELLED -> release.
     * PENDING est un no-op : une transaction en attente ne libère pas encore la réservation.
     */
    suspend fun resolveByTransactionId(transactionId: Long, status: TransactionStatus) {
        // A transaction with no attached reservation is ignored.
        val reservation = fundsReservationDao.getByTransactionId(transactionId) ?: return
        when (status) {
            TransactionStatus.SUCCESS -> resolve(reservation.reference, ExecutionRecordType.EXECUTION, FundsReservationStatus.EXECUTED)
            TransactionStatus.FAILED, TransactionStatus.CANCELLED -> resolve(reservation.reference, ExecutionRecordType.RELEASE, FundsReservationStatus.RELEASED)
            TransactionStatus.PENDING -> Unit
        }
    }

    private suspend fun resolve(reference: String, recordType: ExecutionRecordType, finalStatus: FundsReservationStatus) {
        val entity = fundsReservationDao.getByReference(reference) ?: return
        // Only ACTIVE reservations are resolved. Repeated commit or release calls, and calls on
        // EXPIRED ones, write no second record and change no status.
        if (entity.status != "ACTIVE") return
        val now = clock()
        executionRecordEngine.record(
            ExecutionRecord(
                simId = entity.simId,
                type = recordType,
                amount = entity.amount,
                reference = reference,
                timestamp = now
            )
        )
        // The EXECUTION or RELEASE record is written before the status update, and both use the
        // same timestamp.
        fundsReservationDao.updateStatus(reference, finalStatus.name, now)
        Log.d(TAG, "resolve reference=$reference simId=${entity.simId} amount=${entity.amount} -> $finalStatus")
    }

    /** Libère et marque EXPIRED les réservations actives de [simId] plus anciennes que le TTL. */
    private suspend fun expireStaleReservations(simId: String, now: Long) {
        // The comparison is strict, so a reservation created exactly 900000 ms ago stays active.
        // For example, now=1000000 and createdAt=100000 gives an age of 900000, which is not
        // expired.
        fundsReservationDao.getActiveForSim(simId).filter { now - it.createdAtMillis > RESERVATION_TTL_MILLIS }.forEach { stale ->
            executionRecordEngine.record(
                ExecutionRecord(
                    simId = stale.simId,
                    type = ExecutionRecordType.RELEASE,
                    amount = stale.amount,
                    reference = stale.reference,
                    timestamp = now
                )
            )
            fundsReservationDao.updateStatus(stale.reference, "EXPIRED", now)
            Log.d(TAG, "expireStaleReservations reference=${stale.reference} simId=$simId amount=${stale.amount} -> EXPIRED")
        }
    }
}
