/*
 * Compose screen for editing one USSD flow. It renders UssdFlowEditorUiState from the view model
 * and sends every change back as a position-based call (update, move, remove, add, save, reset).
 * The only local state is whether the add menu is open. NEW_STEPS supplies the templates offered
 * in that menu, and label() supplies the French step names used on the cards and in the menu.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaSurfaceElevated
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.presentation.i18n.localizedLabel

/** Étapes proposées à l'ajout, avec leur valeur initiale. */
private val NEW_STEPS: List<UssdFlowStep> = listOf(
    UssdFlowStep.Dial(""), UssdFlowStep.SelectSim(""), UssdFlowStep.SendMenuInput(""),
    UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendReference,
    UssdFlowStep.SendPin, UssdFlowStep.CaptureResult
)

/**
 * Step kinds that carry data are matched with is whatever their values; data-less kinds are
 * matched as objects.
 */
internal fun UssdFlowStep.label(): String = when (this) {
    is UssdFlowStep.Dial -> "Composer le code"
    is UssdFlowStep.SelectSim -> "Choisir la SIM"
    is UssdFlowStep.SendMenuInput -> "Réponse au menu"
    UssdFlowStep.SendPhoneNumber -> "Envoyer le numéro"
    UssdFlowStep.SendAmount -> "Envoyer le montant"
    UssdFlowStep.SendReference -> "Envoyer la référence"
    UssdFlowStep.SendPin -> "Envoyer le PIN"
    UssdFlowStep.CaptureResult -> "Lire le résultat"
}

/** Éditeur d'un flux USSD : modifier, réordonner, ajouter, supprimer les étapes ; enregistrer ou réinitialiser. */
@Composable
fun UssdFlowEditorScreen(
    viewModel: UssdFlowEditorViewModel,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    // Local to this composition and remembered across recompositions; it only opens and closes the
    // add menu.
    var addMenu by remember { mutableStateOf(false) }
    // The title is the localized type, followed by " · " and the profile name once a profile has
    // loaded.
    AdminScaffold(
        title = uiState.transactionType.localizedLabel() + (uiState.profile?.let { " · ${it.name}" } ?: ""),
        onBack = onBack
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // isCustomized is true when a stored override is shown, and false when the catalog
                // sequence is shown.
                Text(
                    if (uiState.isCustomized) "Flux personnalisé" else "Flux du catalogue",
                    color = if (uiState.isCustomized) tgaLime else tgaGray
                )
                // Shows the view model's last message (saved, reset, profile not found); any step
                // edit clears it.
                uiState.message?.let { Text(it, color = tgaLime, style = MaterialTheme.typography.bodySmall) }
            }
            // Guarded by isLoading so that "Aucune étape" does not flash before the initial load
            // finishes.
            if (!uiState.isLoading && uiState.steps.isEmpty()) item { Text("Aucune étape", color = tgaGray) }
            // Each callback captures the row's index, and the view model edits the list by that
            // position.
            itemsIndexed(uiState.steps) { index, step ->
                StepCard(
                    index = index,
                    step = step,
                    isLast = index == uiState.steps.lastIndex,
                    onChange = { viewModel.updateStep(index, it) },
                    onMove = { viewModel.moveStep(index, it) },
                    onRemove = { viewModel.removeStep(index) }
                )
            }
            item {
                Box {
                    OutlinedButton(onClick = { addMenu = true }) {
                        Icon(Icons.Outlined.Add, null)
                        Text("Ajouter une étape")
                    }
                    // Picking an entry closes the menu first, then appends the template step to
                    // the end of the list.
                    DropdownMenu(expanded = addMenu, onDismissRequest = { addMenu = false }) {
                        NEW_STEPS.forEach { step ->
                            DropdownMenuItem(text = { Text(step.label()) }, onClick = {
                                addMenu = false
                                viewModel.addStep(step)
                            })
                        }
                    }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save is disabled while a save is in progress and when the profile could not
                    // be loaded.
                    Button(onClick = viewModel::save, enabled = !uiState.isSaving && uiState.profile != null) {
                        Icon(Icons.Outlined.Save, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Enregistrer")
                    }
                    // Reset is enabled only when a stored override exists.
                    OutlinedButton(onClick = viewModel::resetToDefault, enabled = uiState.isCustomized) {
                        Icon(Icons.Outlined.RestartAlt, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Réinitialiser")
                    }
                }
            }
        }
    }
}

/**
 * Draws one step card. Its header shows the 1-based number and label. The up button sends -1 and
 * is disabled at index 0, the down button sends +1 and is disabled on the last step, and delete is
 * always available. Dial, SelectSim and SendMenuInput get one text field each, and an edit is sent
 * back as a copy of the step. copy keeps the other fields unchanged, such as SelectSim's
 * simSlotIndex, which has no field here. Other step kinds show only the header.
 */
@Composable
private fun StepCard(
    index: Int,
    step: UssdFlowStep,
    isLast: Boolean,
    onChange: (UssdFlowStep) -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = tgaSurfaceElevated)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${index + 1}. ${step.label()}", modifier = Modifier.weight(1f), color = tgaWhite)
                IconButton(onClick = { onMove(-1) }, enabled = index > 0) { Icon(Icons.Outlined.KeyboardArrowUp, "Monter") }
                IconButton(onClick = { onMove(1) }, enabled = !isLast) { Icon(Icons.Outlined.KeyboardArrowDown, "Descendre") }
                IconButton(onClick = onRemove) { Icon(Icons.Outlined.Delete, "Supprimer", tint = tgaGray) }
            }
            when (step) {
                is UssdFlowStep.Dial -> StepField("Code USSD", step.ussdCode) { onChange(step.copy(ussdCode = it)) }
                is UssdFlowStep.SelectSim -> StepField("Mot-clé opérateur", step.carrierKeyword) { onChange(step.copy(carrierKeyword = it)) }
                is UssdFlowStep.SendMenuInput -> StepField("Valeur", step.value) { onChange(step.copy(value = it)) }
                else -> Unit
            }
        }
    }
}

@Composable
private fun StepField(label: String, value: String, onChange: (String) -> Unit) {
    // Single-line and full-width. Each keystroke calls onChange, which replaces the whole step at
    // that index in the view model.
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
