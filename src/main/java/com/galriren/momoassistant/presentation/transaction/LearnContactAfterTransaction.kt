package com.galriren.momoassistant.presentation.transaction

import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionResult

/** 완료된 거래에서 연락처를 학습한다. */
private class LearnContactAfterTransaction(
    private val viewModel: TransactionFormViewModel,
    private val result: ExecuteUssdTransactionResult,
) {
    /**
     * Call only with a Completed result; any other variant throws ClassCastException at this cast.
     */
    suspend operator fun invoke() {
        viewModel.learnContactFromTransactionUseCase((result as ExecuteUssdTransactionResult.Completed).transaction)
    }
}
