/*
 * Builds the transaction form destination from its route arguments and links it to the contact
 * picker. A TransactionFormViewModel is created through a factory that carries the injected
 * services, together with the transaction type, an optional repeat-from id and an optional seed
 * amount. The two pick-contact callbacks navigate to the ContactPicker route. The picker writes
 * the chosen id into this entry's saved state under "picked_contact_id". A LaunchedEffect watches
 * that key, loads the contact, hands it to the view model and clears the key. Navigating to device
 * login clears the whole back stack.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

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
import com.galriren.momoassistant.domain.model.Operator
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
import com.galriren.momoassistant.presentation.transaction.TransactionFormScreen
import com.galriren.momoassistant.presentation.transaction.TransactionFormViewModel
import com.galriren.momoassistant.presentation.transaction.TransactionFormViewModelFactory
import com.galriren.momoassistant.presentation.transaction.contactPickerRestriction
import com.galriren.momoassistant.service.accessibility.UssdSessionManager

/**
 * Nav-graph composable destination for the transaction form.
 */
internal class TransactionFormDestination(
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
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val typeArg = backStackEntry.arguments?.getString("transactionType")
        // The match is an exact, case-sensitive comparison with the enum name. A missing or
        // unknown argument, such as "foo", falls back to CASH_IN.
        val type = TransactionType.entries.find { it.name == typeArg } ?: TransactionType.CASH_IN
        // -1 stands for "no argument": a missing key returns the default -1, which takeIf turns
        // into null. A stored id of -1 would also be read as absent.
        val repeatFromId = backStackEntry.arguments?.getLong("repeatFromId", -1L)?.takeIf { it != -1L }
        // A missing key gives -1f, and so null. Zero is treated the same way. For example, 25.5f
        // becomes 25.5, while 0f or -1f become null.
        val seedAmount = backStackEntry.arguments?.getFloat("seedAmount", -1f)?.toDouble()?.takeIf { it > 0 }
        // The factory runs only when this entry has no view model yet. Type, repeatFromId and
        // seedAmount therefore matter only when the view model is first created, not on later
        // recompositions.
        val viewModel = viewModel<TransactionFormViewModel>(
            factory = TransactionFormViewModelFactory(
                transactionType = type,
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
                repeatFromTransactionId = repeatFromId,
                seedAmount = seedAmount,
            ),
        )
        // When the picker was opened from here, this entry is the picker's previous entry. Its
        // write therefore updates this StateFlow, and the new id is collected once the form is
        // shown again.
        val pickedContactId by backStackEntry.savedStateHandle
            .getStateFlow<Long?>("picked_contact_id", null)
            .collectAsState()
        // The contact picker hands its result back as a contact id in this
        // entry's saved state.
        LaunchedEffect(pickedContactId) {
            // The value is copied into a local because a delegated property cannot be smart-cast
            // to non-null.
            val contactId = pickedContactId
            if (contactId != null) {
                // If no contact is found for the id, nothing reaches the view model, but the key
                // is still cleared below.
                contactRepository.getContactById(contactId)?.let {
                    viewModel.onContactPicked(it)
                }
                // Clearing the key resets the flow to null, so the effect reruns and does nothing.
                // If the id stayed, picking the same contact again would not change the StateFlow
                // and would be ignored. The stale id would also be applied again whenever the
                // effect restarts, for example after the form re-enters composition.
                backStackEntry.savedStateHandle.remove<Long>("picked_contact_id")
            }
        }
        // Both pick callbacks read uiState.value when tapped, so they use the current profile and
        // type. The profile variant filters by the profile's country, and by the Operator whose
        // name matches operatorLabel ignoring case. A label that matches no Operator sends a null
        // operator. The plain variant sends no country or operator. Both variants restrict contact
        // types through contactPickerRestriction for the current transaction type.
        TransactionFormScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onComplete = { navController.popBackStack() },
            onPickContactForProfile = {
                val selectedProfile = viewModel.uiState.value.selectedProfile
                navController.navigate(
                    Screen.ContactPicker.createRoute(
                        country = selectedProfile?.country,
                        operator = selectedProfile?.operatorLabel?.let { label ->
                            Operator.entries.find { it.name.equals(label, ignoreCase = true) }
                        },
                        types = contactPickerRestriction(viewModel.uiState.value.transactionType),
                    ),
                )
            },
            onPickContact = {
                navController.navigate(
                    Screen.ContactPicker.createRoute(
                        country = null,
                        operator = null,
                        types = contactPickerRestriction(viewModel.uiState.value.transactionType),
                    ),
                )
            },
            onNavigateToDeviceLogin = {
                navController.navigate(Screen.DeviceLogin.route) {
                    // Popping up to and including the graph itself empties the back stack, so
                    // Back from device login cannot return to this form.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
        )
    }
}
