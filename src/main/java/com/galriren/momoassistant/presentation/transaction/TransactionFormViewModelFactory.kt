/*
 * Builds a TransactionFormViewModel for the lifecycle library's ViewModelProvider. The factory is
 * handed the transaction type, every collaborator the view model needs, and two optional seed
 * values, and keeps them until the provider calls create. Each value is passed into the view
 * model's constructor as it was given. When repeatFromTransactionId and seedAmount are left out
 * they default to null, and the view model receives null for them. Only TransactionFormViewModel,
 * or a class it can be assigned to, can be built; any other requested class is rejected with an
 * exception.
 */
package com.galriren.momoassistant.presentation.transaction

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galriren.momoassistant.core.finance.balance.BalanceEngine
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationService
import com.galriren.momoassistant.core.finance.reservation.FundsReservationService
import com.galriren.momoassistant.core.ussd.UssdDebugTrace
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.core.wallet.ActiveWalletContext
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.data.local.prefs.SilentModePrefs
import com.galriren.momoassistant.data.local.prefs.TransactionSafetyPrefs
import com.galriren.momoassistant.data.ussd.ConfirmationParserRegistry
import com.galriren.momoassistant.data.ussd.UssdResponseParserRegistry
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionUseCase
import com.galriren.momoassistant.domain.usecase.GetActiveNetworkProfilesUseCase
import com.galriren.momoassistant.domain.usecase.LearnContactFromTransactionUseCase
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.ResolveSimCarrierKeywordUseCase
import com.galriren.momoassistant.service.accessibility.UssdSessionManager

/**
 * Factory for TransactionFormViewModel.
 */
class TransactionFormViewModelFactory(
    private val transactionType: TransactionType,
    private val ussdProviderRegistry: UssdProviderRegistry,
    private val executeUssdTransactionUseCase: ExecuteUssdTransactionUseCase,
    private val transactionRepository: TransactionRepository,
    private val contactRepository: ContactRepository,
    private val getActiveNetworkProfilesUseCase: GetActiveNetworkProfilesUseCase,
    private val activeWalletContext: ActiveWalletContext,
    private val networkProfilePrefs: NetworkProfilePrefs,
    private val transactionSafetyPrefs: TransactionSafetyPrefs,
    private val silentModePrefs: SilentModePrefs,
    private val ussdSessionManager: UssdSessionManager,
    private val ussdDebugTrace: UssdDebugTrace,
    private val resolveSimCarrierKeywordUseCase: ResolveSimCarrierKeywordUseCase,
    private val fundsReservationService: FundsReservationService,
    private val balanceEngine: BalanceEngine,
    private val balanceSynchronizationService: BalanceSynchronizationService,
    private val reconcilePendingTransactionsUseCase: ReconcilePendingTransactionsUseCase,
    private val learnContactFromTransactionUseCase: LearnContactFromTransactionUseCase,
    private val ussdResponseParserRegistry: UssdResponseParserRegistry,
    private val confirmationParserRegistry: ConfirmationParserRegistry,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val organizationRepository: OrganizationRepository,
    private val repeatFromTransactionId: Long? = null,
    private val seedAmount: Double? = null,
) : ViewModelProvider.Factory {

    // The cast to T cannot be checked at runtime because generics are erased. The isAssignableFrom
    // test below is what makes the cast hold: whatever is returned must be an instance of the
    // requested class.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The test passes when modelClass is TransactionFormViewModel itself or one of its
        // supertypes, such as ViewModel, because the new instance is then a valid T. A subclass of
        // TransactionFormViewModel, or an unrelated view model, fails the test and falls through
        // to the exception at the end.
        if (modelClass.isAssignableFrom(TransactionFormViewModel::class.java)) {
            // Each call builds a new instance. ViewModelProvider keeps created view models in the
            // owner's ViewModelStore, so this normally runs once per owner and key. Named
            // arguments tie each value to its parameter by name, so reordering the view model's
            // constructor parameters does not silently swap these values.
            return TransactionFormViewModel(
                transactionType = transactionType,
                ussdProviderRegistry = ussdProviderRegistry,
                executeUssdTransactionUseCase = executeUssdTransactionUseCase,
                transactionRepository = transactionRepository,
                contactRepository = contactRepository,
                getActiveNetworkProfilesUseCase = getActiveNetworkProfilesUseCase,
                activeWalletContext = activeWalletContext,
                networkProfilePrefs = networkProfilePrefs,
                transactionSafetyPrefs = transactionSafetyPrefs,
                silentModePrefs = silentModePrefs,
                ussdSessionManager = ussdSessionManager,
                ussdDebugTrace = ussdDebugTrace,
                resolveSimCarrierKeywordUseCase = resolveSimCarrierKeywordUseCase,
                fundsReservationService = fundsReservationService,
                balanceEngine = balanceEngine,
                balanceSynchronizationService = balanceSynchronizationService,
                reconcilePendingTransactionsUseCase = reconcilePendingTransactionsUseCase,
                learnContactFromTransactionUseCase = learnContactFromTransactionUseCase,
                ussdResponseParserRegistry = ussdResponseParserRegistry,
                confirmationParserRegistry = confirmationParserRegistry,
                deviceOwnerRepository = deviceOwnerRepository,
                organizationRepository = organizationRepository,
                repeatFromTransactionId = repeatFromTransactionId,
                seedAmount = seedAmount,
            ) as T
        }
        // Reached when the factory is asked for a class it cannot build. For example, requesting
        // some other view model through this factory fails here, and the message names that class
        // so the wrong wiring is easy to find.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
