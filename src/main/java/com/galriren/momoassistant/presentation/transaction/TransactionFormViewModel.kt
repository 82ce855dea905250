package com.galriren.momoassistant.presentation.transaction

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.contact.NetworkDetector
import com.galriren.momoassistant.core.finance.SimIdentity
import com.galriren.momoassistant.core.finance.balance.BalanceEngine
import com.galriren.momoassistant.core.finance.balance.BalanceSyncTrigger
import com.galriren.momoassistant.core.finance.balance.BalanceSynchronizationService
import com.galriren.momoassistant.core.finance.reservation.FundsReservation
import com.galriren.momoassistant.core.finance.reservation.FundsReservationResult
import com.galriren.momoassistant.core.finance.reservation.FundsReservationService
import com.galriren.momoassistant.core.security.TransactionUidGenerator
import com.galriren.momoassistant.core.ussd.ReferenceGenerator
import com.galriren.momoassistant.core.ussd.UssdDebugTrace
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.core.wallet.ActiveWalletContext
import com.galriren.momoassistant.data.local.dao.RecipientSuggestion
import com.galriren.momoassistant.data.local.prefs.NetworkProfilePrefs
import com.galriren.momoassistant.data.local.prefs.SilentModePrefs
import com.galriren.momoassistant.data.local.prefs.TransactionSafetyPrefs
import com.galriren.momoassistant.data.ussd.ConfirmationParserRegistry
import com.galriren.momoassistant.data.ussd.UssdResponseParserRegistry
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionOrigin
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionResult
import com.galriren.momoassistant.domain.usecase.ExecuteUssdTransactionUseCase
import com.galriren.momoassistant.domain.usecase.GetActiveNetworkProfilesUseCase
import com.galriren.momoassistant.domain.usecase.LearnContactFromTransactionUseCase
import com.galriren.momoassistant.domain.usecase.ReconcilePendingTransactionsUseCase
import com.galriren.momoassistant.domain.usecase.ResolveSimCarrierKeywordUseCase
import com.galriren.momoassistant.domain.usecase.TransactionValidator
import com.galriren.momoassistant.service.accessibility.UssdSessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TransactionFormViewModel(
    transactionType: TransactionType,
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
) : ViewModel() {

    // Silent-mode and debug flags are read once here; later preference changes do not reach this
    // state.
    private val _uiState = MutableStateFlow(
        TransactionFormUiState(
            transactionType = transactionType,
            isSilentModeEnabled = silentModePrefs.isSilentModeEnabled(),
            isDebugDetailsEnabled = silentModePrefs.isDebugDetailsEnabled(),
        )
    )
    val uiState: StateFlow<TransactionFormUiState> = _uiState.asStateFlow()

    /**
     * Set to true when the USSD execution reports an invalidated key; the UI then redirects
     * to onboarding.
     */
    val redirectToOnboarding = MutableStateFlow(false)

    /**
     * Current processing step — single source of truth for the processing bottom sheet.
     * Derived from [UssdSessionManager.state] (session phase) and the [UssdDebugTrace] steps.
     * Starts as [UssdProcessingStep.PREPARING].
     */
    val currentProcessingStep: StateFlow<UssdProcessingStep> = combine(
        ussdSessionManager.state,
        ussdDebugTrace.steps,
        ::deriveProcessingStep,
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UssdProcessingStep.PREPARING)

    private fun regenerateReferenceIfNeeded() {
        val state = _uiState.value
        // Types without a REFERENCE field keep their current reference value.
        if (TransactionFormField.REFERENCE !in requiredFormFields(state.transactionType)) return
        _uiState.update {
            it.copy(reference = ReferenceGenerator.generate(activeOrgCode))
        }
    }

    private var suggestionsJob: Job? = null

    /**
     * Carries a USSD submission that is paused, waiting for either:
     *   - User accepts the high-amount alert → resume with [TransactionFormUiEvent.ConfirmUnusualAmount]
     *   - User cancels the dialog → discard, stay on form
     *
     * Cleared as soon as either resolution path runs.
     */
    private data class PendingSubmission(
        val flow: UssdFlow,
        val transaction: Transaction,
        val profile: NetworkProfile,
    )

    private var pendingSubmission: PendingSubmission? = null

    /**
     * Active organization code — loaded once on init and used to generate per-org reference codes.
     * Defaults to "TGA" until the DB query completes; the reference is regenerated once it does.
     */
    private var activeOrgCode: String = "TGA"

    /**
     * [seedAmount] — when non-null and > 0, pre-fills the amount field.
     */
    init {
        // Load the active organization code once at construction time.
        viewModelScope.launch {
            val ownerId = deviceOwnerRepository.getActiveOnce()?.organizationId ?: return@launch
            val orgCode = organizationRepository.getById(ownerId)?.organizationCode
            if (!orgCode.isNullOrBlank()) {
                // The reference is not user-editable, so regenerating it here never overwrites
                // user input. A blank or missing code keeps "TGA".
                activeOrgCode = orgCode
                regenerateReferenceIfNeeded() // regenerate with correct code if reference already computed
            }
        }
        // Generate a reference immediately with the default org code; it is regenerated once the org load above completes.
        regenerateReferenceIfNeeded()
        observeAvailableProfiles()

        // Pre-fill the form from a previous transaction.
        if (repeatFromTransactionId != null) applyRepeatSeed(repeatFromTransactionId)
        // Pre-fill the amount.
        if (seedAmount != null && seedAmount > 0.0) {
            // Whole amounts drop the decimal part so the field shows what a user would type: 500.0
            // becomes "500", while 12.5 stays "12.5". NaN, zero and negative seeds never reach
            // here because of the guard above.
            val amountStr = if (seedAmount == seedAmount.toLong().toDouble())
                seedAmount.toLong().toString() else seedAmount.toString()
            _uiState.update { it.copy(amount = amountStr) }
        }
    }

    /**
     * Pre-fills phone, recipient name, and network profile from an existing transaction.
     * The amount is cleared and the flow type is kept — user keeps full control.
     */
    private fun applyRepeatSeed(txId: Long) {
        viewModelScope.launch {
            val tx = transactionRepository.getById(txId) ?: return@launch
            // Take the first emission of the active profiles as a one-shot read.
            val availableProfiles = getActiveNetworkProfilesUseCase().first()
            // singleOrNull means two profiles sharing the transaction's country and operator leave
            // the current country and profile selection as it is.
            val matchingProfile = availableProfiles.singleOrNull { p ->
                p.country == tx.country && p.matchedOperator() == tx.operator
            }
            _uiState.update { state ->
                state.copy(
                    phoneNumber = tx.phoneNumber,
                    contactName = tx.contactName,
                    country = matchingProfile?.country ?: state.country,
                    selectedProfile = matchingProfile ?: state.selectedProfile,
                    amount = "",
                )
            }
        }
    }

    private fun observeAvailableProfiles() {
        getActiveNetworkProfilesUseCase().onEach { enabled ->
            _uiState.update { currentState ->
                val effectiveProfile = enabled.firstOrNull { it.id == currentState.selectedProfile?.id }
                    ?: pickDefaultProfile(enabled)
                currentState.copy(
                    availableProfiles = enabled,
                    selectedProfile = effectiveProfile,
                    country = effectiveProfile?.country ?: currentState.country,
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Picks the best default profile from the available list using this priority:
     *   1. Active wallet.
     *   2. Last-used profile (persisted in [NetworkProfilePrefs]) — remembers the user's most recent
     *      completed transaction.
     *   3. First entry in [enabled] — used if both above fail.
     */
    private fun pickDefaultProfile(enabled: List<NetworkProfile>): NetworkProfile? {
        val activeWalletId = activeWalletContext.current.value?.id
        val lastUsedId = networkProfilePrefs.lastUsedProfileId
        // Each lookup falls through when its id is null or not in the enabled list.
        return enabled.firstOrNull { it.id == activeWalletId }
            ?: enabled.firstOrNull { it.id == lastUsedId }
            ?: enabled.firstOrNull()
    }

    fun onEvent(event: TransactionFormUiEvent) {
        when (event) {
            is TransactionFormUiEvent.ProfileSelected ->
                _uiState.update {
                    it.copy(
                        country = event.profile.country,
                        selectedProfile = event.profile,
                        countryAutoDetected = false,
                    )
                }.also { regenerateReferenceIfNeeded() }

            is TransactionFormUiEvent.PackageTypeSelected ->
                _uiState.update { it.copy(selectedPackageType = event.packageType) }

            is TransactionFormUiEvent.PhoneNumberChanged -> onPhoneNumberChanged(event.value)

            is TransactionFormUiEvent.SuggestionSelected -> {
                // Cancelling stops a pending lookup from refilling the list after a pick.
                suggestionsJob?.cancel()
                _uiState.update {
                    it.copy(
                        phoneNumber = event.suggestion.phoneNumber,
                        contactName = event.suggestion.contactName,
                        suggestions = emptyList(),
                    )
                }
            }

            is TransactionFormUiEvent.ContactSelected -> {
                suggestionsJob?.cancel()
                // For merchant types the contact's phone fills merchantId; phone, name and
                // transaction type are left untouched.
                if (TransactionFormField.MERCHANT_ID in requiredFormFields(_uiState.value.transactionType)) {
                    _uiState.update {
                        it.copy(merchantId = event.contact.phone, suggestions = emptyList())
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            phoneNumber = event.contact.phone,
                            contactName = event.contact.name,
                            suggestions = emptyList(),
                        )
                    }
                    applyPreferredTransactionType(event.contact)
                }
                // Sélectionner un contact de la liste porte son réseau enregistré —
                // on l'applique tel quel.
                applyContactNetworkProfile(event.contact)
            }

            is TransactionFormUiEvent.AmountChanged ->
                _uiState.update { it.copy(amount = event.value) }

            is TransactionFormUiEvent.MerchantIdChanged ->
                _uiState.update { it.copy(merchantId = event.value) }

            is TransactionFormUiEvent.SwitchType -> onSwitchType(event.transactionType)

            is TransactionFormUiEvent.Submit -> submit(event.host)

            TransactionFormUiEvent.DismissError ->
                _uiState.update { it.copy(error = null) }

            is TransactionFormUiEvent.ConfirmUnusualAmount -> {
                // The pending submission is read and cleared before executing, so a repeated
                // confirm event finds null and cannot run the same transaction twice.
                val pending = pendingSubmission
                pendingSubmission = null
                _uiState.update { it.copy(unusualTransactionAmount = null) }
                if (pending != null) {
                    executeTransaction(
                        event.host, pending.flow, pending.transaction, pending.profile,
                    )
                }
            }

            // Cancelling keeps every form field, so the user can edit the amount and submit again.
            TransactionFormUiEvent.CancelUnusualAmount -> {
                pendingSubmission = null
                _uiState.update { it.copy(unusualTransactionAmount = null) }
            }

            is TransactionFormUiEvent.CorrectNetworkAndSubmit -> {
                // The correction profile is read before the prompt is cleared, because clearing it
                // drops the only copy.
                val correctionProfile = _uiState.value.pendingNetworkMismatch?.correctionProfile
                _uiState.update { it.copy(pendingNetworkMismatch = null) }
                if (correctionProfile != null) {
                    _uiState.update { it.copy(country = correctionProfile.country, selectedProfile = correctionProfile) }
                    regenerateReferenceIfNeeded()
                }
                // The network check is skipped so the same prompt cannot reappear. When no
                // correction profile exists, this submits with the profile already selected.
                submit(event.host, skipNetworkCheck = true)
            }

            is TransactionFormUiEvent.ContinueWithMismatchedNetwork -> {
                // Keeps the selected profile and only bypasses the check.
                _uiState.update { it.copy(pendingNetworkMismatch = null) }
                submit(event.host, skipNetworkCheck = true)
            }

            TransactionFormUiEvent.CancelNetworkMismatch ->
                _uiState.update { it.copy(pendingNetworkMismatch = null) }
        }
    }

    private fun onPhoneNumberChanged(value: String) {
        // The name is cleared on every keystroke so a name from an earlier number does not stick.
        // It is restored below when an exact match is found.
        _uiState.update { it.copy(phoneNumber = value, contactName = "") }
        applyLiveNetworkDetection(value)
        // Cancelling the previous job keeps an older query's results from landing after a newer
        // one. A keystroke during the delay cancels the job, which is the debounce.
        suggestionsJob?.cancel()
        // One character, or an empty field, clears the list with no lookup.
        if (value.length < MIN_SUGGESTION_PREFIX_LENGTH) {
            _uiState.update { it.copy(suggestions = emptyList()) }
            return
        }
        suggestionsJob = viewModelScope.launch {
            val allContacts = contactRepository.getAll().first()
            val exactContact = allContacts.firstOrNull { it.phone == value }
            // An exact phone match is resolved before the debounce delay, so it shows at once and
            // suppresses suggestions.
            if (exactContact != null) {
                _uiState.update { it.copy(contactName = exactContact.name, suggestions = emptyList()) }
                return@launch
            }
            delay(SUGGESTION_DEBOUNCE_MS)
            val suggestions = buildRankedSuggestions(value, allContacts)
            _uiState.update { it.copy(suggestions = suggestions) }
        }
    }

    // Scoring: most recent first, most frequent as tiebreaker.
    // Local contacts are scoped to the selected profile (country + operator); transaction
    // history suggestions are not scoped.
    private suspend fun buildRankedSuggestions(
        query: String,
        allContacts: List<Contact>,
    ): List<RecipientSuggestion> {
        val profile = _uiState.value.selectedProfile
        // The label is matched case-insensitively against Operator names. An unknown label drops
        // only the operator filter; the country filter still applies.
        val scopedOperator = profile?.operatorLabel
            ?.let { label -> Operator.entries.firstOrNull { it.name.equals(label, ignoreCase = true) } }
        val localSuggestions = allContacts
            .filter { it.phone.startsWith(query) }
            .filter { contact ->
                profile == null ||
                    (contact.country == profile.country &&
                        (scopedOperator == null || contact.operator == scopedOperator))
            }
            .sortedWith(
                compareByDescending<Contact> { it.lastTransactionAt ?: 0L }
                    .thenByDescending { it.transactionCount }
            )
            .map { contact ->
                RecipientSuggestion(
                    contact.phone,
                    contact.name,
                    contact.transactionCount,
                    contact.lastTransactionAt ?: 0L,
                )
            }
        val recipientSuggestions = transactionRepository.suggestRecipients(query, SUGGESTION_LIMIT)
        // Local entries come first, so on a duplicate phone number distinctBy keeps the local one.
        // At most 5 are returned.
        return (localSuggestions + recipientSuggestions)
            .distinctBy { it.phoneNumber }
            .take(SUGGESTION_LIMIT)
    }

    /**
     * Switches between cash-in and cash-out. No-op while submitting, for non-cash types and
     * when the type doesn't change. Clears any transient error so the user doesn't see a stale
     * message right after switching.
     */
    private fun onSwitchType(newType: TransactionType) {
        val current = _uiState.value
        // Switching is blocked while a submission runs, because the running coroutine still uses
        // the old type.
        if (current.isSubmitting) return
        // Only cash segments can be switched in place.
        if (newType !in CASH_TYPES || current.transactionType !in CASH_TYPES) return
        if (newType == current.transactionType) return
        _uiState.update { it.copy(transactionType = newType, error = null) }
        regenerateReferenceIfNeeded()
    }

    /**
     * If the typed phone number has 10 digits:
     *   - starts with "01" → Benin
     *   - anything else   → Ghana
     * Auto-corrects the country and selects the single matching profile only for cash transactions.
     * No-op for any other phone, transaction type, or country/profile combination.
     */
    private fun autoCorrectCountryFromPhoneNumber() {
        val state = _uiState.value
        if (state.transactionType !in CASH_TYPES) return

        val detected = detectCountryFromPhoneNumber(state.phoneNumber) ?: return
        if (detected == state.selectedProfile?.country) return

        val matchingProfiles = state.availableProfiles.filter { it.country == detected }
        // More than one profile for the detected country leaves the selection unchanged.
        val correctedProfile = matchingProfiles.singleOrNull() ?: return
        _uiState.update {
            it.copy(
                country = correctedProfile.country,
                selectedProfile = correctedProfile,
                countryAutoDetected = true,
            )
        }
        regenerateReferenceIfNeeded()
    }

    private fun detectCountryFromPhoneNumber(phoneNumber: String): Country? {
        val digits = phoneNumber.filter(Char::isDigit)
        if (digits.length != 10) return null
        // Only digits count, so "01 23 45 67 89" gives "0123456789": 10 digits starting with "01",
        // which means BENIN. Any other 10-digit number means GHANA.
        return if (digits.startsWith("01")) Country.BENIN else Country.GHANA
    }

    /**
     * Adopts a contact's stored (country, operator) as-is when exactly one enabled profile
     * matches. No-op if the contact has no stored country or operator.
     */
    private fun applyContactNetworkProfile(contact: Contact) {
        val country = contact.country ?: return
        val operator = contact.operator ?: return
        val matchingProfiles = _uiState.value.availableProfiles.filter {
            it.country == country && it.matchedOperator() == operator
        }
        val resolvedProfile = matchingProfiles.singleOrNull() ?: return
        _uiState.update {
            it.copy(
                country = resolvedProfile.country,
                selectedProfile = resolvedProfile,
                countryAutoDetected = true,
            )
        }
        regenerateReferenceIfNeeded()
    }

    /**
     * Called on every keystroke. Detects country/operator from the typed number, then matches the
     * detected (country, operator) pair against the user's enabled profiles.
     *
     * No-ops if detection produced no country or operator, or if the current profile already
     * matches — the existing country/profile selection stays untouched. If the detected pair
     * matches one and only one profile, switches to it.
     */
    private fun applyLiveNetworkDetection(phoneNumber: String) {
        val state = _uiState.value
        // Detection runs only for types whose form has a phone field.
        if (TransactionFormField.PHONE_NUMBER !in requiredFormFields(state.transactionType)) return
        val detection = NetworkDetector.detect(phoneNumber)
        val detectedCountry = detection.country ?: return
        val detectedOperator = detection.operator ?: return
        val currentProfile = state.selectedProfile
        // When the current profile already matches, it is kept, so a manual pick among matching
        // profiles survives typing.
        if (currentProfile != null &&
            currentProfile.country == detectedCountry &&
            currentProfile.matchedOperator() == detectedOperator
        ) return
        val candidateProfile = state.availableProfiles.filter {
            it.country == detectedCountry && it.matchedOperator() == detectedOperator
        }.singleOrNull() ?: return
        _uiState.update {
            it.copy(
                country = candidateProfile.country,
                selectedProfile = candidateProfile,
                countryAutoDetected = true,
            )
        }
        regenerateReferenceIfNeeded()
    }

    /**
     * Pre-selects the most-frequently-used cash direction for the contact's phone number.
     * Only applies when the current type is a cash type. No-op otherwise (balance check,
     * commission, etc. never trigger a switch).
     */
    private fun applyPreferredTransactionType(contact: Contact) {
        if (_uiState.value.transactionType !in CASH_TYPES) return
        viewModelScope.launch {
            val preferred = transactionRepository.getMostFrequentTypeForPhone(contact.phone) ?: return@launch
            // onSwitchType re-checks isSubmitting and the current type, because this runs after a
            // suspend and the form may have changed meanwhile.
            if (preferred in CASH_TYPES) onSwitchType(preferred)
        }
    }

    private fun checkNetworkMismatch(
        selectedProfile: NetworkProfile,
        currentFormState: TransactionFormUiState,
    ): NetworkMismatchPrompt? {
        // No prompt is shown when detection finds no operator or the profile has none.
        if (TransactionFormField.PHONE_NUMBER !in requiredFormFields(currentFormState.transactionType)) return null
        val detectedOperator = NetworkDetector.detect(currentFormState.phoneNumber).operator ?: return null
        val selectedOperator = selectedProfile.matchedOperator() ?: return null
        if (detectedOperator == selectedOperator) return null

        // A null correction profile means the prompt offers no profile to switch to.
        val correctionProfile = currentFormState.availableProfiles.filter {
            it.country == selectedProfile.country && it.matchedOperator() == detectedOperator
        }.singleOrNull()

        return NetworkMismatchPrompt(
            detectedOperator,
            selectedProfile,
            correctionProfile,
        )
    }

    /** Applies a contact chosen in the picker, as [TransactionFormUiEvent.ContactSelected]. */
    fun onContactPicked(contact: Contact) = onEvent(TransactionFormUiEvent.ContactSelected(contact))

    /**
     * Requests cancellation of the active USSD session.
     */
    fun cancelTransaction() {
        ussdSessionManager.requestCancellation()
    }

    private fun submit(activity: FragmentActivity, skipNetworkCheck: Boolean = false) {
        // Runs before the state snapshot below, so the submit uses the auto-corrected profile.
        autoCorrectCountryFromPhoneNumber()
        val state = _uiState.value
        // With no profile selected, submit stops without setting an error.
        val profile = state.selectedProfile ?: return
        val fields = requiredFormFields(state.transactionType)

        if (!skipNetworkCheck) {
            val mismatch = checkNetworkMismatch(profile, state)
            if (mismatch != null) {
                _uiState.update { it.copy(pendingNetworkMismatch = mismatch) }
                return
            }
        }

        // Amount is not required for transaction types whose required fields do not include
        // AMOUNT (e.g. BALANCE_CHECK). In those cases, amount stays 0.0.
        val amount = if (TransactionFormField.AMOUNT !in fields) {
            0.0
        } else {
            // Text that does not parse as a Double, such as an empty field or "1,5", shows
            // InvalidAmount.
            state.amount.toDoubleOrNull() ?: run {
                _uiState.update { it.copy(error = TransactionFormError.InvalidAmount) }
                return
            }
        }

        // Capture local val to enable smart casting inside when branches
        val selectedPackageType = state.selectedPackageType
        if (state.transactionType == TransactionType.AIRTIME_TRANSFER &&
            profile.matchedOperator() == Operator.CELTIS
        ) {
            // Celtis airtime needs a package type; without one the submit stops with no error set.
            if (selectedPackageType == null) return
            val allowedAmounts: Set<Double>? = when (selectedPackageType) {
                // Amounts are compared as exact Doubles. "500" parses to 500.0 and is accepted,
                // while "500.5" is rejected. DATA_ONLY and CREDIT_ONLY accept any amount.
                AirtimePackageType.VOICE_ONLY -> setOf(100.0, 150.0, 200.0, 500.0, 1000.0, 1500.0, 2000.0, 2500.0, 5000.0, 10000.0)
                AirtimePackageType.VOICE_AND_DATA -> setOf(150.0, 300.0, 500.0, 900.0, 1300.0, 2500.0, 5000.0)
                AirtimePackageType.DATA_ONLY -> null
                AirtimePackageType.CREDIT_ONLY -> null
            }
            if (allowedAmounts != null && amount !in allowedAmounts) {
                _uiState.update {
                    it.copy(error = TransactionFormError.InvalidAmountForPackageType(selectedPackageType))
                }
                return
            }
        }

        if (TransactionFormField.PHONE_NUMBER in fields) {
            if (!TransactionValidator.isPhoneNumberValid(state.phoneNumber, profile.country)) {
                _uiState.update { it.copy(error = TransactionFormError.InvalidPhoneNumber(state.phoneNumber)) }
                return
            }
        }

        // A new uid is generated on every submit that gets this far.
        val txnUid = TransactionUidGenerator.generate()
        val transaction = Transaction(
            phoneNumber = if (TransactionFormField.MERCHANT_ID in fields) state.merchantId else state.phoneNumber,
            contactName = state.contactName,
            country = profile.country,
            operator = profile.matchedOperator() ?: Operator.MTN,
            transactionType = state.transactionType,
            airtimePackageType = state.selectedPackageType,
            amount = amount,
            reference = state.reference,
            ussdCode = ussdProviderRegistry.getCatalog(profile).provider.baseCode,
            origin = TransactionOrigin.USSD_ENGINE,
            networkProfileId = profile.id,
            transactionUid = txnUid,
        )

        val flow = ussdProviderRegistry.getCatalog(profile).getFlow(transaction)
        if (flow == null) {
            _uiState.update {
                it.copy(
                    error = TransactionFormError.NoFlowAvailable(
                        state.transactionType, profile.country,
                    )
                )
            }
            return
        }

        // Client-side safety check: warn if amount exceeds the configured threshold.
        // The check runs before the engine call so the user gets feedback instantly.
        val threshold = transactionSafetyPrefs.getThreshold(profile, state.transactionType)
        // A null threshold disables the alert. The comparison is strict, so an amount equal to the
        // threshold goes through without a prompt.
        if (threshold != null && amount > threshold) {
            // The transaction built now is kept as is, including its uid and reference. Edits made
            // while the alert is open are not picked up when the user confirms.
            pendingSubmission = PendingSubmission(flow, transaction, profile)
            _uiState.update { it.copy(unusualTransactionAmount = amount) }
            return
        }

        executeTransaction(activity, flow, transaction, profile)
    }

    private fun executeTransaction(
        activity: FragmentActivity,
        baseFlow: UssdFlow,
        transactionTemplate: Transaction,
        profile: NetworkProfile,
    ) {
        viewModelScope.launch {
            // A new submission clears any previous error before the reservation check.
            _uiState.update { it.copy(isSubmitting = true, error = null) }

            // Resolve the SIM slot before every USSD execution (skipped when no SelectSim step).
            val (flow, simResult) = resolveSimCarrierKeyword(baseFlow, profile)

            // ── Reserve funds ────────────────────────────────────────────────────────
            //
            // Exemptions: BALANCE_CHECK and COMMISSION_CHECK skip the reservation.
            //
            // Result handling:
            //   - InsufficientFunds → error, abort before execution
            //   - BalanceUnknown    → error, abort
            //   - Reserved          → hold the reservation for the post-execution lifecycle hook below
            //
            // The reservation and the balance record below both target the SIM the USSD is dialed on.
            val sim = SimIdentity.of(simResult.slotIndex, simResult.subscriptionId)
            // The reference is blank when the type's required fields exclude REFERENCE, because
            // regenerateReferenceIfNeeded returns early for those types. A fresh one is generated
            // here so the reservation always has a key.
            val transactionReference = transactionTemplate.reference.ifBlank {
                ReferenceGenerator.generate(activeOrgCode)
            }
            // Exempt types get a null reservation, which also skips the lifecycle hook below.
            val reservation: FundsReservation? = if (transactionTemplate.transactionType in RESERVATION_EXEMPT_TYPES) {
                null
            } else {
                val result = fundsReservationService.canReserve(
                    sim,
                    transactionTemplate.amount,
                    transactionReference,
                )
                when (result) {
                    is FundsReservationResult.InsufficientFunds -> {
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                error = TransactionFormError.InsufficientFunds(
                                    result.available,
                                    result.requested,
                                ),
                            )
                        }
                        return@launch
                    }
                    FundsReservationResult.BalanceUnknown -> {
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                error = TransactionFormError.BalanceUnknown,
                            )
                        }
                        return@launch
                    }
                    is FundsReservationResult.Reserved -> result.reservation
                }
            }

            val parser = ussdResponseParserRegistry.resolve(profile)
            val confirmationParser = confirmationParserRegistry.resolve(profile)
            // The transaction carries the same reference the reservation was made under, so both
            // can be matched after execution.
            val transaction = transactionTemplate.copy(reference = transactionReference)
            val result = executeUssdTransactionUseCase(
                activity,
                flow,
                transaction,
                parser,
                confirmationParser,
            )

            // ── Reservation lifecycle hook ───────────────────────────────────────────
            // (1) Completed: attach the transaction to the reservation, then commit on SUCCESS or
            //     release on FAILED / CANCELLED. PENDING keeps the reservation active.
            // (2) Any other result: release the reservation immediately so blocked amounts do not
            //     linger.
            if (reservation != null) {
                when (result) {
                    is ExecuteUssdTransactionResult.Completed -> {
                        // The transaction id is attached before commit or release. A PENDING
                        // result leaves the reservation active, and nothing in this method settles
                        // it afterwards.
                        fundsReservationService.attachTransaction(reservation.reference, result.transaction.id)

                        when (result.transaction.status) {
                            TransactionStatus.SUCCESS -> fundsReservationService.commit(reservation.reference)
                            TransactionStatus.FAILED,
                            TransactionStatus.CANCELLED -> fundsReservationService.release(reservation.reference)
                            TransactionStatus.PENDING -> Unit
                        }
                    }
                    else -> fundsReservationService.release(reservation.reference)
                }
            }

            // Every non-completed result resets isSubmitting. Only KeyInvalidated sets no error
            // and raises the onboarding redirect instead.
            if (result !is ExecuteUssdTransactionResult.Completed) {
                when (result) {
                    is ExecuteUssdTransactionResult.PinUnavailable -> {
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                error = TransactionFormError.PinUnavailable(result.reason),
                            )
                        }
                    }
                    ExecuteUssdTransactionResult.AccessibilityServiceNotActive -> {
                        // Hard-block: the USSD session can't be driven without the AccessibilityService.
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                error = TransactionFormError.AccessibilityInactive,
                            )
                        }
                    }
                    is ExecuteUssdTransactionResult.WrongPinLength -> {
                        // Stored PIN doesn't match what the MNO requires. Distinct from PinUnavailable
                        // (no PIN at all) — here we have both values so the banner can describe the mismatch.
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                error = TransactionFormError.WrongPinLength(
                                    it.country,
                                    result.enteredLength,
                                    result.expectedLength,
                                ),
                            )
                        }
                    }
                    ExecuteUssdTransactionResult.AnotherTransactionInProgress -> {
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                error = TransactionFormError.AnotherTransactionInProgress,
                            )
                        }
                    }
                    // isSubmitting is reset before the redirect so the form is not left in a
                    // submitting state.
                    ExecuteUssdTransactionResult.KeyInvalidated -> {
                        _uiState.update { it.copy(isSubmitting = false) }
                        // Signals the UI to redirect to onboarding.
                        redirectToOnboarding.value = true
                    }
                    is ExecuteUssdTransactionResult.Completed -> Unit // Handled below
                }
                return@launch
            }

            // Background balance synchronization.
            viewModelScope.launch { balanceSynchronizationService.onTriggered(BalanceSyncTrigger.TRANSACTION_COMPLETED) }

            // Historize the actual MNO wallet balance read during this USSD flow.
            if (result.transaction.transactionType != TransactionType.COMMISSION_CHECK &&
                (result.transaction.status == TransactionStatus.SUCCESS ||
                    result.transaction.status == TransactionStatus.FAILED)
            ) {
                // Only SUCCESS and FAILED messages of non-commission flows are parsed. The balance
                // is recorded against the same SIM as the reservation, timestamped with the
                // transaction's creation time.
                result.transaction.resultMessage?.let { message ->
                    parser.parseBalance(message)?.let { parsedBalance ->
                        balanceEngine.recordManualCheck(
                            parsedBalance.balance,
                            sim,
                            simResult.subscriptionId,
                            result.transaction.createdAt,
                        )
                    }
                }
            }

            // Remember the network profile for the next launch and focus its wallet.
            networkProfilePrefs.lastUsedProfileId = profile.id
            activeWalletContext.setFocused(profile.id)

            // Persist dynamically learned contact (Success only).
            if (result.transaction.status == TransactionStatus.SUCCESS) {
                viewModelScope.launch {
                    learnContactFromTransactionUseCase(result.transaction)
                }
            }

            // I. Pause Resolution (Success/Failure Popup)
            val resultOutcome = when (result.transaction.status) {
                TransactionStatus.SUCCESS -> TransactionResultOutcome.SUCCESS
                TransactionStatus.FAILED -> TransactionResultOutcome.FAILURE
                TransactionStatus.CANCELLED,
                TransactionStatus.PENDING -> null
            }
            // CANCELLED and PENDING skip both the popup and the delay and go straight to
            // isCompleted.
            if (resultOutcome != null) {
                _uiState.update { it.copy(resultOutcome = resultOutcome) }
                delay(RESULT_DISPLAY_DURATION_MS)
            }

            // II. Post-Popup Sequence
            _uiState.update {
                it.copy(
                    isSubmitting = false,
                    isCompleted = true,
                    // Clear outcome so the popup hides
                    resultOutcome = null
                )
            }

            // Follow up on a pending transaction in the background.
            if (result.transaction.status == TransactionStatus.PENDING) {
                // Reconciliation starts only after the form is marked completed, so it never holds
                // up the UI.
                viewModelScope.launch {
                    reconcilePendingTransactionsUseCase.reconcileOne(result.transaction.id)
                }
            }
        }
    }

    /**
     * Resolves the carrier keyword and SIM slot for the flow's SelectSim step, rewriting that step
     * when the resolved values differ. Without a SelectSim step, returns the flow unchanged with an
     * empty result.
     */
    private suspend fun resolveSimCarrierKeyword(
        baseFlow: UssdFlow,
        profile: NetworkProfile,
    ): Pair<UssdFlow, ResolveSimCarrierKeywordUseCase.Result> {
        // Only the first SelectSim step is used to resolve values, but every SelectSim step in the
        // flow is rewritten with them. Without such a step, the slot and subscription are both
        // null.
        val selectSimStep = baseFlow.steps.filterIsInstance<UssdFlowStep.SelectSim>().firstOrNull()
            ?: return baseFlow to ResolveSimCarrierKeywordUseCase.Result("", null, null)

        val simResult = resolveSimCarrierKeywordUseCase(profile, selectSimStep.carrierKeyword)
        // When nothing changed, the original flow instance is returned untouched.
        if (simResult.carrierKeyword == selectSimStep.carrierKeyword &&
            simResult.slotIndex == selectSimStep.simSlotIndex
        ) {
            return baseFlow to simResult
        }
        val updatedSteps = baseFlow.steps.map { step ->
            if (step is UssdFlowStep.SelectSim) {
                step.copy(
                    carrierKeyword = simResult.carrierKeyword,
                    simSlotIndex = simResult.slotIndex,
                )
            } else {
                step
            }
        }
        return baseFlow.copy(steps = updatedSteps) to simResult
    }

    private companion object {
        /**
         * Matches the "fewer than 2 characters" cutoff for suggestion lookups.
         */
        const val MIN_SUGGESTION_PREFIX_LENGTH = 2
        const val SUGGESTION_LIMIT = 5
        /**
         * Keystrokes closer than 250 ms apart cancel the pending search.
         */
        const val SUGGESTION_DEBOUNCE_MS = 250L

        /**
         * How long the styled success/error overlay stays on screen before the form transitions
         * to [TransactionFormUiState.isCompleted].
         */
        const val RESULT_DISPLAY_DURATION_MS = 2200L

        /** Transaction types that support cash-in ↔ cash-out switching. */
        val CASH_TYPES: Set<TransactionType> = setOf(
            TransactionType.CASH_IN,
            TransactionType.CASH_OUT,
        )

        /**
         * Transaction types that bypass the funds reservation (balance + commission checks).
         */
        val RESERVATION_EXEMPT_TYPES: Set<TransactionType> = setOf(
            TransactionType.BALANCE_CHECK,
            TransactionType.COMMISSION_CHECK,
        )
    }
}
