/*
 * Renders the runtime diagnostics entries from the view model's state flow as a scrolling list.
 * Each entry shows its time, step and status, plus its message when there is one. The list keeps
 * the order the state holds. A toolbar button clears the entries through the view model, and an
 * empty state shows a single placeholder row instead.
 */
package com.galriren.momoassistant.presentation.runtimediagnostics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.presentation.settings.AdminScaffold
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnostics runtime : appels API, étapes de bootstrap et erreurs, du plus récent au plus ancien. */
@Composable
fun RuntimeDiagnosticsScreen(
    viewModel: RuntimeDiagnosticsViewModel,
    onNavigateBack: () -> Unit
) {
    val entries by viewModel.uiState.collectAsState()
    // The format is rebuilt on each recomposition. It reads `entry.timestamp` as epoch
    // milliseconds in the device's default time zone on a 24-hour clock, so an entry at a quarter
    // past two in the afternoon prints as "14:15:00".
    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)
    AdminScaffold(
        title = "Diagnostics runtime",
        onBack = onNavigateBack,
        actions = { IconButton(onClick = viewModel::clear) { Icon(Icons.Outlined.DeleteSweep, "Effacer", tint = tgaLime) } }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // This placeholder is the only row when the list is empty, because `items` over an
            // empty list adds nothing.
            if (entries.isEmpty()) item { Text("Aucun échange enregistré", color = tgaGray) }
            // An entry counts as failed when its status starts with '4' or '5' or contains "ERR"
            // in any case. For example, "200" is lime, while "404", "503" and "timeout err" are
            // red. An empty status is not failed, because `firstOrNull` yields null and `null ==
            // true` is false.
            items(entries) { entry ->
                val failed = entry.status.firstOrNull()?.let { it == '4' || it == '5' } == true || entry.status.contains("ERR", ignoreCase = true)
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text("${timeFormat.format(Date(entry.timestamp))}  ${entry.step}", color = tgaWhite)
                    Text(entry.status, color = if (failed) tgaRedLight else tgaLime, style = MaterialTheme.typography.labelMedium)
                    // The message line is added only when the message is non-null, so entries
                    // without one take up two text lines.
                    entry.message?.let { Text(it, color = tgaGray, style = MaterialTheme.typography.bodySmall) }
                }
                HorizontalDivider()
            }
        }
    }
}
