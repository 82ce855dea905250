package com.galriren.momoassistant.presentation.transaction

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.galriren.momoassistant.core.theme.TgaShapes
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaSurface
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.core.utils.toCurrencyFormat
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.presentation.i18n.localizedLabel
import com.galriren.momoassistant.presentation.security.components.findFragmentActivity

/** Texte français d'une erreur du formulaire. */
fun TransactionFormError.message(currencyCode: String): String = when (this) {
    TransactionFormError.InvalidAmount -> "Montant invalide."
    TransactionFormError.BalanceUnknown -> "Solde inconnu : consultez d'abord le solde de ce portefeuille."
    TransactionFormError.AccessibilityInactive -> "Activez le service d'accessibilité pour lancer les opérations USSD."
    TransactionFormError.AnotherTransactionInProgress -> "Une autre transaction est déjà en cours."
    is TransactionFormError.InvalidAmountForPackageType -> "Montant non disponible pour ce forfait."
    is TransactionFormError.InvalidPhoneNumber -> "Numéro invalide : $phoneNumber"
    is TransactionFormError.NoFlowAvailable -> "Aucun flux USSD pour cette opération (${country.label})."
    is TransactionFormError.InsufficientFunds -> "Fonds insuffisants : disponible ${available.toCurrencyFormat(currencyCode)}, demandé ${requested.toCurrencyFormat(currencyCode)}."
    is TransactionFormError.PinUnavailable -> reason ?: "Code PIN indisponible. Configurez-le dans les paramètres."
    is TransactionFormError.WrongPinLength ->
        "Le PIN enregistré a $storedLength chiffres, ${country.label} en exige $expectedLength."
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TransactionFormScreen(
    viewModel: TransactionFormViewModel,
    onBack: () -> Unit,
    onComplete: () -> Unit,
    onPickContactForProfile: () -> Unit,
    onPickContact: () -> Unit,
    onNavigateToDeviceLogin: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val processingStep by viewModel.currentProcessingStep.collectAsState()
    val redirect by viewModel.redirectToOnboarding.collectAsState()
    val context = LocalContext.current
    val host = { context.findFragmentActivity() }
    val fields = requiredFormFields(state.transactionType)

    LaunchedEffect(state.isCompleted) { if (state.isCompleted) onComplete() }
    LaunchedEffect(redirect) { if (redirect) onNavigateToDeviceLogin() }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(state.transactionType.localizedLabel()) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.transactionType == TransactionType.CASH_IN || state.transactionType == TransactionType.CASH_OUT) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(TransactionType.CASH_IN, TransactionType.CASH_OUT).forEach { type ->
                        FilterChip(
                            selected = state.transactionType == type,
                            onClick = { viewModel.onEvent(TransactionFormUiEvent.SwitchType(type)) },
                            label = { Text(type.localizedLabel()) },
                        )
                    }
                }
            }

            Text("Portefeuille", color = tgaGray)
            if (state.availableProfiles.isEmpty()) {
                Text("Aucun profil réseau actif.", color = tgaRedLight)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                state.availableProfiles.forEach { profile ->
                    FilterChip(
                        selected = state.selectedProfile?.id == profile.id,
                        onClick = { viewModel.onEvent(TransactionFormUiEvent.ProfileSelected(profile)) },
                        label = { Text("${profile.country.flagEmoji} ${profile.name}") },
                    )
                }
            }

            if (TransactionFormField.PHONE_NUMBER in fields) {
                OutlinedTextField(
                    value = state.phoneNumber,
                    onValueChange = { viewModel.onEvent(TransactionFormUiEvent.PhoneNumberChanged(it)) },
                    label = { Text("Numéro du client") },
                    supportingText = state.contactName.takeIf { it.isNotBlank() }?.let { name -> { Text(name) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        Row {
                            IconButton(onClick = onPickContactForProfile) {
                                Icon(Icons.Filled.PersonSearch, contentDescription = "Contacts de ce réseau")
                            }
                            IconButton(onClick = onPickContact) {
                                Icon(Icons.Filled.Contacts, contentDescription = "Tous les contacts")
                            }
                        }
                    },
                )
                state.suggestions.forEach { suggestion ->
                    Text(
                        "${suggestion.phoneNumber} · ${suggestion.contactName}",
                        color = tgaWhite,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { viewModel.onEvent(TransactionFormUiEvent.SuggestionSelected(suggestion)) }
                            .padding(8.dp),
                    )
                }
            }

            if (TransactionFormField.MERCHANT_ID in fields) {
                OutlinedTextField(
                    value = state.merchantId,
                    onValueChange = { viewModel.onEvent(TransactionFormUiEvent.MerchantIdChanged(it)) },
                    label = { Text("Identifiant marchand") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        IconButton(onClick = onPickContact) {
                            Icon(Icons.Filled.Contacts, contentDescription = "Tous les contacts")
                        }
                    },
                )
            }

            if (state.transactionType == TransactionType.AIRTIME_TRANSFER &&
                state.selectedProfile?.matchedOperator() == Operator.CELTIS
            ) {
                Text("Forfait", color = tgaGray)
                AirtimePackageType.entries.forEach { packageType ->
                    FilterChip(
                        selected = state.selectedPackageType == packageType,
                        onClick = { viewModel.onEvent(TransactionFormUiEvent.PackageTypeSelected(packageType)) },
                        label = { Text(packageType.localizedLabel()) },
                    )
                }
            }

            if (TransactionFormField.AMOUNT in fields) {
                OutlinedTextField(
                    value = state.amount,
                    onValueChange = { viewModel.onEvent(TransactionFormUiEvent.AmountChanged(it)) },
                    label = { Text("Montant (${state.country.currencyCode})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            if (TransactionFormField.REFERENCE in fields) {
                OutlinedTextField(
                    value = state.reference,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Référence") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            state.error?.let { error ->
                Card(colors = CardDefaults.cardColors(containerColor = tgaSurface), shape = TgaShapes.cardSmall) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(error.message(state.country.currencyCode), color = tgaRedLight, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.DismissError) }) { Text("OK") }
                    }
                }
            }

            Button(
                onClick = { viewModel.onEvent(TransactionFormUiEvent.Submit(host())) },
                enabled = !state.isSubmitting && state.selectedProfile != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Valider") }
        }
    }

    state.unusualTransactionAmount?.let { amount ->
        AlertDialog(
            onDismissRequest = { viewModel.onEvent(TransactionFormUiEvent.CancelUnusualAmount) },
            title = { Text("Montant inhabituel") },
            text = { Text("Le montant ${amount.toCurrencyFormat(state.country.currencyCode)} dépasse le seuil d'alerte. Continuer ?") },
            confirmButton = {
                TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.ConfirmUnusualAmount(host())) }) { Text("Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.CancelUnusualAmount) }) { Text("Annuler") }
            },
        )
    }

    state.pendingNetworkMismatch?.let { prompt ->
        AlertDialog(
            onDismissRequest = { viewModel.onEvent(TransactionFormUiEvent.CancelNetworkMismatch) },
            title = { Text("Réseau différent") },
            text = {
                Text("Ce numéro semble être ${prompt.detectedOperator.label}, mais le portefeuille choisi est ${prompt.selectedProfile.name}.")
            },
            confirmButton = {
                if (prompt.correctionProfile != null) {
                    TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.CorrectNetworkAndSubmit(host())) }) {
                        Text("Utiliser ${prompt.correctionProfile.name}")
                    }
                } else {
                    TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.ContinueWithMismatchedNetwork(host())) }) {
                        Text("Continuer")
                    }
                }
            },
            dismissButton = {
                Row {
                    if (prompt.correctionProfile != null) {
                        TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.ContinueWithMismatchedNetwork(host())) }) {
                            Text("Continuer")
                        }
                    }
                    TextButton(onClick = { viewModel.onEvent(TransactionFormUiEvent.CancelNetworkMismatch) }) { Text("Annuler") }
                }
            },
        )
    }

    if (state.isSubmitting) {
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text(
                    when (state.resultOutcome) {
                        TransactionResultOutcome.SUCCESS -> "Transaction réussie"
                        TransactionResultOutcome.FAILURE -> "Transaction échouée"
                        null -> "Traitement en cours"
                    },
                    color = when (state.resultOutcome) {
                        TransactionResultOutcome.FAILURE -> tgaRedLight
                        else -> tgaLime
                    },
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.resultOutcome == null) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        Text(processingStep.label)
                    }
                    if (state.isDebugDetailsEnabled) Text("Étape : ${processingStep.name}", color = tgaGray)
                }
            },
            confirmButton = {
                if (state.resultOutcome == null) {
                    TextButton(onClick = { viewModel.cancelTransaction() }) { Text("Annuler") }
                }
            },
        )
    }
}
