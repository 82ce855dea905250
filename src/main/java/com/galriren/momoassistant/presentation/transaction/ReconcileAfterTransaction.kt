package com.galriren.momoassistant.presentation.transaction

import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionResult

/** 완료된 거래 하나를 대기 중 거래와 대사한다. */
private class ReconcileAfterTransaction(
    private val viewModel: TransactionFormViewModel,
    private val result: ExecuteUssdTransactionResult,
) {
    /**
     * Call only with a Completed result; any other variant throws ClassCastException before
     * anything is reconciled.
     */
    suspend operator fun invoke() {
        viewModel.reconcilePendingTransactionsUseCase.reconcileOne(
            (result as ExecuteUssdTransactionResult.Completed).transaction.id,
        )
    }
}
