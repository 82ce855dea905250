/*
 * Agent calculator screen. The chosen tool parses the typed expression into an amount, and each
 * valid result is saved to the tool history repository. The history list is read back from the
 * same repository's flow and shown as cards. A card with an amount offers a menu of transaction
 * types, and picking one passes the type name and the entry to onPreFillTransaction. Saving and
 * clearing run in the composable's coroutine scope, so the list changes only when the repository
 * flow emits.
 */
package com.galriren.momoassistant.tools.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.TgaShapes
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaSurfaceElevated
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.repository.ToolHistoryEntry
import com.galriren.momoassistant.domain.repository.ToolHistoryRepository
import com.galriren.momoassistant.presentation.components.SectionLabel
import com.galriren.momoassistant.presentation.i18n.localizedLabel
import com.galriren.momoassistant.presentation.settings.AdminScaffold
import kotlinx.coroutines.launch

/** Outils de calcul de l'agent ; chaque résultat porte un montant. */
internal enum class AgentTool(val label: String, val hint: String) {
    TOTAL("Total de montants", "Montants séparés par + (ex. 5000+2500)"),
    CHANGE("Monnaie à rendre", "Reçu - dû (ex. 10000-7500)");

    /** Montant calculé depuis la saisie, ou null si elle est invalide. */
    fun compute(input: String): Double? {
        // Splits on the tool's operator. If any part is not a number after trimming and removing
        // spaces, the whole call returns null through a non-local return. For example, TOTAL on "5
        // 000+2500" gives [5000.0, 2500.0]. A trailing '+' leaves an empty part, so the input
        // fails.
        val parts = input.split(if (this == TOTAL) '+' else '-').map { it.trim().replace(" ", "").toDoubleOrNull() ?: return null }
        return when (this) {
            TOTAL -> parts.sum()
            // CHANGE needs exactly two parts: "10000-7500" gives 2500.0, while "10000-7500-100"
            // gives null. "5000-7500" gives -2500.0, since the order is received minus owed.
            CHANGE -> if (parts.size == 2) parts[0] - parts[1] else null
        }
    }
}

/** Types de transaction qu'un résultat d'outil peut pré-remplir. */
private val PREFILL_TYPES = listOf(
    TransactionType.CASH_IN, TransactionType.CASH_OUT, TransactionType.MONEY_TRANSFER,
    TransactionType.AIRTIME_TRANSFER, TransactionType.AGENT_PAYMENT, TransactionType.MERCHANT_PAYMENT
)

/** Outils agent : calculs enregistrés dans l'historique ; un résultat peut pré-remplir une transaction. */
@Composable
fun AgentToolsScreen(
    toolHistoryRepository: ToolHistoryRepository,
    onPreFillTransaction: (String, ToolHistoryEntry) -> Unit,
    onNavigateUp: () -> Unit
) {
    // Keying remember on the repository keeps one flow across recompositions. The list is empty
    // until the first emission.
    val history by remember(toolHistoryRepository) { toolHistoryRepository.getAll() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var tool by remember { mutableStateOf(AgentTool.TOTAL) }
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AdminScaffold(
        title = "Outils agent",
        onBack = onNavigateUp,
        actions = {
            IconButton(onClick = { scope.launch { toolHistoryRepository.clear() } }) {
                Icon(Icons.Outlined.DeleteSweep, "Effacer l'historique", tint = tgaLime)
            }
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per tool, in declaration order. Switching tools keeps the typed
                    // input and changes only the hint and the operator used by compute.
                    AgentTool.entries.forEach { option ->
                        FilterChip(selected = tool == option, onClick = { tool = option }, label = { Text(option.label) })
                    }
                }
                // The Phone keyboard offers digits with + and -, but the field does not filter
                // text. Invalid characters are rejected only when compute runs.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tool.hint) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                error?.let { Text(it, color = tgaRedLight) }
                // On success the error is cleared, the trimmed input and the formatted result are
                // saved asynchronously, and the field is emptied at once, before the save
                // finishes.
                Button(onClick = {
                    val amount = tool.compute(input)
                    if (amount == null) {
                        error = "Saisie invalide"
                    } else {
                        error = null
                        val entry = ToolHistoryEntry(toolName = tool.label, input = input.trim(), result = formatAmount(amount), amount = amount)
                        scope.launch { toolHistoryRepository.save(entry) }
                        input = ""
                    }
                }) { Text("Calculer") }
            }
            item { SectionLabel("Historique") }
            if (history.isEmpty()) item { Text("Aucun calcul", color = tgaGray) }
            // Items are keyed by entry id, so each card keeps its own menu state when entries are
            // added or cleared.
            items(history, key = { it.id }) { entry -> HistoryCard(entry, onPreFillTransaction) }
        }
    }
}

@Composable
private fun HistoryCard(entry: ToolHistoryEntry, onPreFill: (String, ToolHistoryEntry) -> Unit) {
    // Each card holds its own menu flag, so opening one card's menu does not affect the others.
    var menu by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), shape = TgaShapes.cardSmall, colors = CardDefaults.cardColors(containerColor = tgaSurfaceElevated)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${entry.toolName} : ${entry.result}", color = tgaWhite)
                Text(entry.input, color = tgaGray, style = MaterialTheme.typography.bodySmall)
            }
            // The prefill menu appears only for entries that carry an amount.
            if (entry.amount != null) {
                Box {
                    TextButton(onClick = { menu = true }) { Text("Utiliser", color = tgaLime) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each item closes the menu and then passes the enum name as a string,
                        // together with the whole entry.
                        PREFILL_TYPES.forEach { type ->
                            DropdownMenuItem(text = { Text(type.localizedLabel()) }, onClick = {
                                menu = false
                                onPreFill(type.name, entry)
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Whole values print without decimals and others with two: 2500.0 gives "2500" and 12.5 gives
 * "12.50". format uses the default locale, so the decimal separator can be a comma.
 */
private fun formatAmount(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.2f".format(value)
