/*
 * Turns a verified snapshot plus active reservations into a BalanceState, delegating all balance
 * figures to ProjectedBalanceCalculator.
 */
package com.galriren.momoassistant.core.finance.balance

import com.galriren.momoassistant.core.finance.records.ExecutionRecord

object WalletCalculator {
    fun compute(
        snapshot: BalanceSnapshot,
        activeReservations: List<ExecutionRecord>,
        nowMillis: Long
    ): BalanceState {
        val projected = ProjectedBalanceCalculator.compute(snapshot, activeReservations, nowMillis)

        // Verification time and source come from the snapshot rather than the projection; the last
        // three arguments are always false, false and 0.
        return BalanceState(
            projected.simId,
            projected.verifiedBalance,
            projected.heldAmount,
            projected.availableBalance,
            projected.confidence,
            projected.simAttributionConfidence,
            snapshot.verifiedAtMillis,
            snapshot.source,
            nowMillis,
            false,
            false,
            0L
        )
    }
}
