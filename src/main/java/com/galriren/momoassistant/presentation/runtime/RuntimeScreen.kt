/*
 * Renders the runtime gateway console from RuntimeViewModel.uiState. It shows a busy bar and the
 * last message, a status card, a registration form and action buttons, then the execution sessions
 * and the last balance per SIM. Each button calls one view model method. The view model runs only
 * one action at a time through its busy flag, and the screen disables its buttons while isBusy is
 * set. The registration fields live in local Compose state and reach the view model only when the
 * connect button is pressed.
 */
package com.galriren.momoassistant.presentation.runtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.TgaShapes
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaSurfaceElevated
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.presentation.components.SectionLabel
import com.galriren.momoassistant.presentation.i18n.localizedLabel
import com.galriren.momoassistant.presentation.security.components.findFragmentActivity
import com.galriren.momoassistant.presentation.settings.AdminScaffold

/** Console du runtime gateway v2 : état, identité, enregistrement, heartbeat, jobs, sessions, soldes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RuntimeScreen(
    viewModel: RuntimeViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToDiagnostics: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The initial values are taken from the stored identity only on first composition. Later
    // identity updates, such as after a connect, do not overwrite what the user typed.
    var baseUrl by remember { mutableStateOf(uiState.identity.baseUrl ?: "") }
    var email by remember { mutableStateOf(uiState.identity.email ?: "") }
    // The password is never prefilled from the identity and stays only in this local state.
    var password by remember { mutableStateOf("") }

    AdminScaffold(
        title = "Runtime Gateway",
        onBack = onNavigateBack,
        actions = { IconButton(onClick = onNavigateToDiagnostics) { Icon(Icons.Outlined.Analytics, "Diagnostics", tint = tgaLime) } }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // isBusy is true while a view model action is running.
            if (uiState.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = tgaLime)
            // Holds the text returned by the last action, or its error text. It is cleared when
            // the next action starts.
            uiState.message?.let { Text(it, color = tgaLime) }
            Card(Modifier.fillMaxWidth(), shape = TgaShapes.cardMedium, colors = CardDefaults.cardColors(containerColor = tgaSurfaceElevated)) {
                Column(Modifier.padding(16.dp)) {
                    Text(uiState.status.localizedLabel(), style = MaterialTheme.typography.titleMedium, color = tgaWhite)
                    // The connection state is shown by its enum name.
                    Text("WebSocket : ${uiState.connection.name}", color = tgaGray)
                    Text("Node : ${uiState.identity.nodeId ?: "—"}", color = tgaGray)
                    Text("Runtime : ${uiState.identity.runtimeId ?: "—"}", color = tgaGray)
                    // Reflects whether the config service currently holds a configuration.
                    Text("Configuration : ${if (uiState.hasConfig) "chargée" else "absente"}", color = tgaGray)
                }
            }

            SectionLabel("Enregistrement")
            OutlinedTextField(baseUrl, { baseUrl = it }, label = { Text("URL du serveur") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                password, { password = it }, label = { Text("Mot de passe") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            // Enabled only when no action is running and all three fields are non-blank.
            Button(
                onClick = { viewModel.connect(baseUrl, email, password) },
                enabled = !uiState.isBusy && baseUrl.isNotBlank() && email.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Connecter / Enregistrer") }

            SectionLabel("Actions")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reconnect, heartbeat, configuration and job polling need a bootstrapped
                // identity. The job, USSD test and reset buttons below only need the view model to
                // be idle, so they stay usable before registration.
                val enabled = !uiState.isBusy && uiState.identity.isBootstrapped
                OutlinedButton(onClick = viewModel::reconnect, enabled = enabled) { Text("Reconnecter") }
                OutlinedButton(onClick = viewModel::sendHeartbeat, enabled = enabled) { Text("Heartbeat") }
                OutlinedButton(onClick = viewModel::refreshConfig, enabled = enabled) { Text("Configuration") }
                OutlinedButton(onClick = viewModel::pollJobs, enabled = enabled) { Text("Relever les jobs") }
                OutlinedButton(onClick = viewModel::runNextJob, enabled = !uiState.isBusy) { Text("Exécuter le job suivant") }
                // The activity is looked up from the Compose context at click time and handed to
                // the USSD engine.
                OutlinedButton(onClick = { viewModel.testBalanceCheck(context.findFragmentActivity()) }, enabled = !uiState.isBusy) {
                    Text("Test USSD (solde)")
                }
                OutlinedButton(onClick = viewModel::reset, enabled = !uiState.isBusy) { Text("Réinitialiser") }
            }

            SectionLabel("Sessions")
            if (uiState.sessions.isEmpty()) Text("Aucune session", color = tgaGray)
            // Each session is shown as "jobId : state", where state is the text form of the
            // session's current state value.
            uiState.sessions.forEach { (jobId, state) -> Text("$jobId : $state", color = tgaWhite, style = MaterialTheme.typography.bodySmall) }

            SectionLabel("Derniers soldes")
            if (uiState.balances.isEmpty()) Text("Aucun solde relevé", color = tgaGray)
            // The slot ordinal starts at zero, so adding one gives "SIM 1", "SIM 2". "%,.0f"
            // rounds to whole units with grouping in the default locale: 12345.6 becomes "12,346"
            // in an English locale.
            uiState.balances.forEach { (slot, snapshot) ->
                Text("SIM ${slot.ordinal + 1} : ${"%,.0f".format(snapshot.balance)}", color = tgaWhite)
            }
        }
    }
}
