package com.galriren.momoassistant.presentation.transaction

import androidx.fragment.app.FragmentActivity

import com.galriren.momoassistant.core.ussd.UssdDebugStep
import com.galriren.momoassistant.data.local.dao.RecipientSuggestion
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.service.accessibility.UssdSessionSnapshot
import com.galriren.momoassistant.service.accessibility.UssdSessionState

/** État du formulaire de transaction. */
data class TransactionFormUiState(
    val transactionType: TransactionType,
    val isSilentModeEnabled: Boolean = false,
    val isDebugDetailsEnabled: Boolean = false,
    val reference: String = "",
    val phoneNumber: String = "",
    val contactName: String = "",
    val amount: String = "",
    val merchantId: String = "",
    val country: Country = Country.DEFAULT_AGGREGATE,
    val selectedProfile: NetworkProfile? = null,
    val availableProfiles: List<NetworkProfile> = emptyList(),
    val countryAutoDetected: Boolean = false,
    val selectedPackageType: AirtimePackageType? = null,
    val suggestions: List<RecipientSuggestion> = emptyList(),
    val error: TransactionFormError? = null,
    val unusualTransactionAmount: Double? = null,
    val pendingNetworkMismatch: NetworkMismatchPrompt? = null,
    val isSubmitting: Boolean = false,
    val isCompleted: Boolean = false,
    val resultOutcome: TransactionResultOutcome? = null,
)

/** Toutes les actions du formulaire passent par ce type. */
sealed class TransactionFormUiEvent {
    data class ProfileSelected(val profile: NetworkProfile) : TransactionFormUiEvent()
    data class PackageTypeSelected(val packageType: AirtimePackageType) : TransactionFormUiEvent()
    data class PhoneNumberChanged(val value: String) : TransactionFormUiEvent()
    data class SuggestionSelected(val suggestion: RecipientSuggestion) : TransactionFormUiEvent()
    data class ContactSelected(val contact: Contact) : TransactionFormUiEvent()
    data class AmountChanged(val value: String) : TransactionFormUiEvent()
    data class MerchantIdChanged(val value: String) : TransactionFormUiEvent()
    data class SwitchType(val transactionType: TransactionType) : TransactionFormUiEvent()
    data class Submit(val host: FragmentActivity) : TransactionFormUiEvent()
    data class ConfirmUnusualAmount(val host: FragmentActivity) : TransactionFormUiEvent()
    data class CorrectNetworkAndSubmit(val host: FragmentActivity) : TransactionFormUiEvent()
    data class ContinueWithMismatchedNetwork(val host: FragmentActivity) : TransactionFormUiEvent()
    data object DismissError : TransactionFormUiEvent()
    data object CancelUnusualAmount : TransactionFormUiEvent()
    data object CancelNetworkMismatch : TransactionFormUiEvent()
}

/** Champs de saisie qu'un type de transaction affiche et exige. */
enum class TransactionFormField { REFERENCE, MERCHANT_ID, PHONE_NUMBER, AMOUNT }

/**
 * Les consultations (solde, commissions) n'ont aucun champ ; le paiement marchand prend un
 * identifiant marchand au lieu d'un numéro ; la référence suit les flux qui en envoient une.
 */
fun requiredFormFields(type: TransactionType): Set<TransactionFormField> = when (type) {
    TransactionType.CASH_IN, TransactionType.AGENT_PAYMENT ->
        setOf(TransactionFormField.PHONE_NUMBER, TransactionFormField.AMOUNT, TransactionFormField.REFERENCE)
    TransactionType.CASH_OUT, TransactionType.MONEY_TRANSFER, TransactionType.AIRTIME_TRANSFER ->
        setOf(TransactionFormField.PHONE_NUMBER, TransactionFormField.AMOUNT)
    TransactionType.MERCHANT_PAYMENT -> setOf(TransactionFormField.MERCHANT_ID, TransactionFormField.AMOUNT)
    TransactionType.BALANCE_CHECK, TransactionType.COMMISSION_CHECK,
    TransactionType.INCOMING_TRANSFER, TransactionType.EXTERNAL_TRANSACTION -> emptySet()
}

/** Types de contact que le sélecteur propose pour un type ; null = aucune restriction. */
fun contactPickerRestriction(type: TransactionType): Set<ContactType>? = when (type) {
    TransactionType.AGENT_PAYMENT -> setOf(ContactType.AGENT)
    TransactionType.MERCHANT_PAYMENT -> setOf(ContactType.MERCHANT)
    TransactionType.CASH_IN, TransactionType.CASH_OUT,
    TransactionType.MONEY_TRANSFER, TransactionType.AIRTIME_TRANSFER -> setOf(ContactType.CLIENT)
    else -> null
}

/** Erreurs affichées dans le bandeau du formulaire. */
sealed class TransactionFormError {
    data object InvalidAmount : TransactionFormError()
    data object BalanceUnknown : TransactionFormError()
    data object AccessibilityInactive : TransactionFormError()
    data object AnotherTransactionInProgress : TransactionFormError()
    data class InvalidAmountForPackageType(val packageType: AirtimePackageType) : TransactionFormError()
    data class InvalidPhoneNumber(val phoneNumber: String) : TransactionFormError()
    data class NoFlowAvailable(val transactionType: TransactionType, val country: Country) : TransactionFormError()
    data class InsufficientFunds(val available: Double, val requested: Double) : TransactionFormError()
    data class PinUnavailable(val reason: String?) : TransactionFormError()
    data class WrongPinLength(val country: Country, val storedLength: Int, val expectedLength: Int) : TransactionFormError()
}

/** Données de la boîte « le numéro semble appartenir à un autre réseau ». */
data class NetworkMismatchPrompt(
    val detectedOperator: Operator,
    val selectedProfile: NetworkProfile,
    val correctionProfile: NetworkProfile?,
)

enum class TransactionResultOutcome { SUCCESS, FAILURE }

/** Étape affichée dans la feuille de traitement. */
enum class UssdProcessingStep(val label: String) {
    PREPARING("Préparation…"),
    DIALING("Composition du code USSD…"),
    SELECTING_SIM("Sélection de la SIM…"),
    ENTERING_DETAILS("Saisie des informations…"),
    ENTERING_PIN("Saisie du code PIN…"),
    WAITING_RESULT("Attente de la réponse de l'opérateur…"),
    DONE("Terminé"),
}

/** Déduit l'étape de traitement de la phase de session et du dernier pas enregistré. */
fun deriveProcessingStep(session: UssdSessionSnapshot, steps: List<UssdDebugStep>): UssdProcessingStep {
    if (session.state == UssdSessionState.IDLE) return UssdProcessingStep.PREPARING
    if (session.state.isTerminal) return UssdProcessingStep.DONE
    val label = steps.lastOrNull()?.label ?: return UssdProcessingStep.DIALING
    return when {
        label.startsWith("Dial") -> UssdProcessingStep.DIALING
        label.startsWith("SelectSim") -> UssdProcessingStep.SELECTING_SIM
        label.startsWith("SendPin") -> UssdProcessingStep.ENTERING_PIN
        label.startsWith("CaptureResult") -> UssdProcessingStep.WAITING_RESULT
        else -> UssdProcessingStep.ENTERING_DETAILS
    }
}
