package com.galriren.momoassistant.presentation.devicelogin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.repository.CountryProfileRepository
import com.galriren.momoassistant.presentation.i18n.localizedLabel
import com.galriren.momoassistant.presentation.security.components.findFragmentActivity

/** Coque de l'onboarding et de la connexion agent : un sous-écran par [DeviceLoginStep]. */
@Composable
fun DeviceLoginScreen(
    viewModel: DeviceLoginViewModel,
    countryProfileRepository: CountryProfileRepository,
    onSuccess: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val navigate by viewModel.navigateToDashboard.collectAsState()
    LaunchedEffect(navigate) { if (navigate) onSuccess() }

    if (state.isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (state.step) {
            DeviceLoginStep.WELCOME -> {
                Title("Bienvenue sur MoMo Assistant")
                Body("Configurez cet appareil pour votre réseau d'agents.")
                Button(onClick = viewModel::onWelcomeProceed, modifier = Modifier.fillMaxWidth()) { Text("Créer une organisation") }
                OutlinedButton(onClick = viewModel::onJoinOrganizationClick, modifier = Modifier.fillMaxWidth()) {
                    Text("Rejoindre une organisation")
                }
            }
            DeviceLoginStep.ORGANIZATION_SETUP -> OrganizationSetupStep(viewModel, countryProfileRepository)
            DeviceLoginStep.PERMISSIONS_GUIDE -> {
                val context = LocalContext.current
                Title("Autorisations")
                Body("Activez le service d'accessibilité MoMo Assistant pour piloter les menus USSD, et autorisez les notifications.")
                OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) {
                    Text("Ouvrir les paramètres d'accessibilité")
                }
                Button(onClick = viewModel::onPermissionsGranted, modifier = Modifier.fillMaxWidth()) { Text("Continuer") }
                BackLink(viewModel::onBackToOrganizationSetup)
            }
            DeviceLoginStep.PHONE_PERMISSION -> PhonePermissionStep(viewModel)
            DeviceLoginStep.SIM_DETECTION -> {
                Title("Détection des SIM")
                when (val sim = state.simResult) {
                    null -> CircularProgressIndicator()
                    is SimSelectionResult.Available -> sim.simCards.forEach { card ->
                        Body("SIM ${card.slot.ordinal + 1} : ${card.carrierName}")
                    }
                    SimSelectionResult.PermissionDenied -> Body("Permission téléphone refusée : les SIM ne peuvent pas être lues.")
                    SimSelectionResult.NoSimDetected -> Body("Aucune SIM détectée.")
                }
                OutlinedButton(onClick = viewModel::refreshSimDetection) { Text("Relancer la détection") }
                Button(onClick = viewModel::onSimDetectionCompleted, modifier = Modifier.fillMaxWidth()) { Text("Continuer") }
                BackLink(viewModel::onBackToPhonePermission)
            }
            DeviceLoginStep.SECURITY_SETUP -> AccessPinStep(
                title = "Code d'accès agent",
                hint = "Choisissez le code qui protège l'accès à l'application (différent de vos PIN Mobile Money).",
                confirm = true,
                error = state.accessPinError,
                submitting = state.isSubmittingAccessPin,
                onSubmit = { pin, host -> viewModel.onAccessPinConfigure(host, pin) },
                onBack = viewModel::onBackToSimDetection,
            )
            DeviceLoginStep.PRODUCT_TOUR -> {
                Title("Comment ça marche")
                Body("1. Choisissez une opération sur le tableau de bord.")
                Body("2. Saisissez le numéro et le montant : l'application compose le code USSD pour vous.")
                Body("3. Le résultat est enregistré dans l'historique et le solde mis à jour.")
                Button(onClick = viewModel::onProductTourCompleted, modifier = Modifier.fillMaxWidth()) { Text("Terminer") }
                BackLink(viewModel::onBackToSecuritySetup)
            }
            DeviceLoginStep.READY -> {
                Title("Tout est prêt")
                Body("L'appareil est configuré.")
                Button(onClick = viewModel::onReadyConfirmed, modifier = Modifier.fillMaxWidth()) { Text("Commencer") }
                BackLink(viewModel::onBackToProductTour)
            }
            DeviceLoginStep.ORGANIZATION -> {
                Title("Organisation")
                state.organizations.forEach { org ->
                    Text(
                        org.name,
                        color = tgaWhite,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.onOrganizationSelected(org) }.padding(12.dp),
                    )
                }
                var name by rememberSaveable { mutableStateOf("") }
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nouvelle organisation") }, singleLine = true)
                OutlinedButton(onClick = { viewModel.onCreateOrganization(name) }, enabled = name.isNotBlank()) { Text("Créer") }
                BackLink(viewModel::onBackToWelcomeFromOrg)
            }
            DeviceLoginStep.USER -> {
                Title(state.selectedOrganization?.name ?: "Agent")
                Body("Qui utilise cet appareil ?")
                state.users.forEach { user ->
                    Text(
                        user.displayName,
                        color = tgaWhite,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.onUserSelected(user) }.padding(12.dp),
                    )
                }
                var name by rememberSaveable { mutableStateOf("") }
                var phone by rememberSaveable { mutableStateOf("") }
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nom du nouvel agent") }, singleLine = true)
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = { Text("Téléphone (facultatif)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                OutlinedButton(onClick = { viewModel.onCreateUser(name, phone) }, enabled = name.isNotBlank()) { Text("Ajouter") }
                BackLink(viewModel::onBackToOrganizationStep)
            }
            DeviceLoginStep.ACCESS_PIN_UNLOCK -> AccessPinStep(
                title = "Bonjour ${state.pendingUserName}",
                hint = "Saisissez votre code d'accès.",
                confirm = false,
                error = state.accessPinError,
                submitting = state.isSubmittingAccessPin,
                onSubmit = { pin, _ -> viewModel.onAccessPinUnlock(pin) },
                onBack = viewModel::onBackToUserStep,
            )
            DeviceLoginStep.ORGANIZATION_CODE_BACKFILL -> {
                var code by rememberSaveable { mutableStateOf("") }
                Title("Code de l'organisation")
                Body("Ce code préfixe les références de vos transactions.")
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Code") }, singleLine = true)
                state.accessPinError?.let { Text(it, color = tgaRedLight) }
                Button(onClick = { viewModel.onSaveOrganizationCode(code) }, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer") }
            }
        }
    }
}

@Composable
private fun Title(text: String) = Text(text, color = tgaLime, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

@Composable
private fun Body(text: String) = Text(text, color = tgaGray)

@Composable
private fun BackLink(onBack: () -> Unit) = TextButton(onClick = onBack) { Text("Retour") }

@Composable
private fun OrganizationSetupStep(viewModel: DeviceLoginViewModel, countryProfileRepository: CountryProfileRepository) {
    val countries = countryProfileRepository.getAll().map { it.country }
    var orgName by rememberSaveable { mutableStateOf("") }
    var orgCode by rememberSaveable { mutableStateOf("") }
    var station by rememberSaveable { mutableStateOf("") }
    var agent by rememberSaveable { mutableStateOf("") }
    var primary by rememberSaveable { mutableStateOf(countries.firstOrNull()) }
    var secondary by rememberSaveable { mutableStateOf<Country?>(null) }
    Title("Nouvelle organisation")
    OutlinedTextField(value = orgName, onValueChange = { orgName = it }, label = { Text("Nom de l'organisation") }, singleLine = true)
    OutlinedTextField(value = orgCode, onValueChange = { orgCode = it }, label = { Text("Code de l'organisation") }, singleLine = true)
    OutlinedTextField(value = station, onValueChange = { station = it }, label = { Text("Nom de la station") }, singleLine = true)
    OutlinedTextField(value = agent, onValueChange = { agent = it }, label = { Text("Nom de l'agent") }, singleLine = true)
    Body("Pays principal")
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        countries.forEach { c -> FilterChip(selected = primary == c, onClick = { primary = c }, label = { Text(c.localizedLabel()) }) }
    }
    Body("Second pays (facultatif)")
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        countries.filter { it != primary }.forEach { c ->
            FilterChip(selected = secondary == c, onClick = { secondary = if (secondary == c) null else c }, label = { Text(c.localizedLabel()) })
        }
    }
    Button(
        onClick = {
            primary?.let { viewModel.onOrganizationSetupSubmitted(orgName, orgCode, station, agent, it, secondary?.takeIf { s -> s != it }) }
        },
        enabled = primary != null,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Continuer") }
    BackLink(viewModel::onBackToWelcomeStep)
}

@Composable
private fun PhonePermissionStep(viewModel: DeviceLoginViewModel) {
    val context = LocalContext.current
    var denied by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.onPhonePermissionGranted() else denied = true
    }
    Title("Accès au téléphone")
    Body("MoMo Assistant lit vos cartes SIM pour choisir la bonne ligne lors des opérations.")
    if (denied) Text("Permission refusée : vous pourrez l'accorder plus tard dans les réglages.", color = tgaRedLight)
    Button(
        onClick = {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) viewModel.onPhonePermissionGranted() else launcher.launch(Manifest.permission.READ_PHONE_STATE)
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Autoriser") }
    if (denied) OutlinedButton(onClick = viewModel::onPhonePermissionGranted) { Text("Continuer sans") }
    BackLink(viewModel::onBackToPermissionsGuideFromPhone)
}

@Composable
private fun AccessPinStep(
    title: String,
    hint: String,
    confirm: Boolean,
    error: String?,
    submitting: Boolean,
    onSubmit: (CharArray, FragmentActivity?) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var pin by rememberSaveable { mutableStateOf("") }
    var pinConfirm by rememberSaveable { mutableStateOf("") }
    var localError by rememberSaveable { mutableStateOf<String?>(null) }
    Title(title)
    Body(hint)
    OutlinedTextField(
        value = pin,
        onValueChange = { pin = it.filter(Char::isDigit); localError = null },
        label = { Text("Code d'accès") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
    if (confirm) {
        OutlinedTextField(
            value = pinConfirm,
            onValueChange = { pinConfirm = it.filter(Char::isDigit); localError = null },
            label = { Text("Confirmer le code") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
    }
    (localError ?: error)?.let { Text(it, color = tgaRedLight) }
    if (submitting) {
        CircularProgressIndicator()
    } else {
        Button(
            onClick = {
                when {
                    pin.length < MIN_ACCESS_PIN_LENGTH -> localError = "Le code doit comporter au moins $MIN_ACCESS_PIN_LENGTH chiffres."
                    confirm && pin != pinConfirm -> localError = "Les deux codes ne correspondent pas."
                    else -> {
                        onSubmit(pin.toCharArray(), runCatching { context.findFragmentActivity() }.getOrNull())
                        pin = ""
                        pinConfirm = ""
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Valider") }
    }
    BackLink(onBack)
}

private const val MIN_ACCESS_PIN_LENGTH = 4
