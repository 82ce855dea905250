/*
 * Renders the transaction history from HistoryViewModel.uiState: a title row with PDF export, a
 * share row once an export has finished, a search field, one chip per filter, one totals row per
 * currency, then a loading, empty or list state. User input goes back only through view model
 * calls (onSearchQueryChange, onFilterChange, exportPdf). The screen itself holds only the last
 * exported file. LocalPrivacyMode masks every amount with dots, and tapping a row hands its
 * Transaction to onTransactionClick.
 */
package com.galriren.momoassistant.presentation.history

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.core.utils.toCurrencyFormat
import com.galriren.momoassistant.core.utils.toShortDateTime
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.presentation.components.LocalPrivacyMode
import com.galriren.momoassistant.presentation.components.SectionLabel
import com.galriren.momoassistant.presentation.i18n.localizedLabel

import java.io.File

/** Historique : recherche, filtre, totaux par devise, liste et export PDF. */
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    onTransactionClick: (Transaction) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val privacy = LocalPrivacyMode.current
    val context = LocalContext.current
    // Stays null until pdfExportResult emits, so the share row is hidden at first. Each later
    // emission replaces the file. Plain remember keeps it across recompositions but not across a
    // configuration change.
    var exported by remember { mutableStateOf<File?>(null) }
    // Keyed on the view model, so collection starts once and restarts only when a different
    // instance is passed. It is cancelled when the screen leaves composition.
    LaunchedEffect(viewModel) { viewModel.pdfExportResult.collect { exported = it } }
    // Le PDF reprend les libellés français de l'écran pour les types et statuts.
    val pdfLabels: Map<Enum<*>, String> =
        TransactionType.entries.associateWith { it.localizedLabel() } + TransactionStatus.entries.associateWith { it.localizedLabel() }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Historique", style = MaterialTheme.typography.titleLarge, color = tgaWhite, modifier = Modifier.weight(1f))
            // The label map is rebuilt on each recomposition. Its keys come from two different
            // enum types, so joining them with + loses no entry.
            IconButton(onClick = { viewModel.exportPdf(pdfLabels) }) {
                Icon(Icons.Filled.PictureAsPdf, contentDescription = "Exporter en PDF", tint = tgaLime)
            }
        }
        // Shown only after an export has produced a file.
        exported?.let { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("PDF enregistré : ${file.name}", color = tgaGray, modifier = Modifier.weight(1f))
                // getUriForFile throws unless the manifest declares a provider with the authority
                // "<package>.fileprovider" whose paths include the file. The read-URI grant lets
                // the app picked in the chooser open the PDF.
                TextButton(onClick = {
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "Partager le relevé"))
                }) { Text("Partager") }
            }
        }
        // The field is controlled by state.searchQuery, so typed text appears only once the view
        // model has written it back into the state.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = viewModel::onSearchQueryChange,
            label = { Text("Rechercher un nom ou un numéro") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip for each HistoryFilter entry. Which chip is selected comes only from
            // state.filter.
            HistoryFilter.entries.forEach { filter ->
                FilterChip(
                    selected = state.filter == filter,
                    onClick = { viewModel.onFilterChange(filter) },
                    label = { Text(filter.localizedLabel()) },
                )
            }
        }
        // One row per currency, in the order the state lists them. With privacy on, both the
        // income and the expense sums become dots.
        state.totalsByCurrency.forEach { total ->
            Row(Modifier.fillMaxWidth()) {
                Text(total.currencyCode, color = tgaGray, modifier = Modifier.weight(1f))
                Text("+ " + if (privacy) "•••" else total.income.toCurrencyFormat(total.currencyCode), color = tgaLime)
                Text("   − " + if (privacy) "•••" else total.expense.toCurrencyFormat(total.currencyCode), color = tgaRedLight)
            }
        }
        // Loading wins over an empty list, so "Aucune transaction." only appears once loading has
        // finished.
        if (state.isLoading) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (state.transactions.isEmpty()) {
            Text("Aucune transaction.", color = tgaGray)
        } else {
            // The count is the size of the list as delivered in the state, which is after search
            // and filter.
            SectionLabel("${state.transactions.size} transaction(s)")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keying by id keeps each row tied to its transaction as the list changes.
                // LazyColumn throws if two transactions share an id.
                items(state.transactions, key = { it.id }) { tx ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onTransactionClick(tx) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(tx.transactionType.localizedLabel(), color = tgaWhite, fontWeight = FontWeight.SemiBold)
                            // Blank parts are dropped before joining. A blank contact name leaves
                            // only the phone number, and if both are blank the line is empty.
                            Text(
                                listOf(tx.contactName, tx.phoneNumber).filter { it.isNotBlank() }.joinToString(" · "),
                                color = tgaGray,
                            )
                            Text("${tx.status.localizedLabel()} · ${tx.createdAt.toShortDateTime()}", color = tgaGray)
                        }
                        // Each amount is formatted with its own transaction's country currency,
                        // not with one currency for the whole screen.
                        Text(
                            if (privacy) "•••" else tx.amount.toCurrencyFormat(tx.country.currencyCode),
                            color = tgaWhite,
                        )
                    }
                }
            }
        }
    }
}
