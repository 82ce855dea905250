package com.galriren.momoassistant.presentation.transaction

import com.galriren.momoassistant.core.finance.balance.BalanceSyncTrigger

/** 거래 완료 후 잔액 동기화를 트리거한다. */
private class BalanceSyncAfterTransaction(
    private val viewModel: TransactionFormViewModel,
) {
    /**
     * Suspends until the balance service has handled the completion trigger.
     */
    suspend operator fun invoke() {
        viewModel.balanceSynchronizationService.onTriggered(BalanceSyncTrigger.TRANSACTION_COMPLETED)
    }
}
