package com.galriren.momoassistant.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.data.local.dao.DiagnosticTraceDao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Nombre de traces affichées, les plus récentes d'abord. */
private const val TRACE_LIMIT = 200

/** Traces de diagnostic : points de contrôle du pipeline (CHK-xx) enregistrés en base. */
@Composable
fun DiagnosticTracesScreen(
    diagnosticTraceDao: DiagnosticTraceDao,
    onBack: () -> Unit
) {
    val traces by remember(diagnosticTraceDao) { diagnosticTraceDao.getRecent(TRACE_LIMIT) }.collectAsState(initial = emptyList())
    val timeFormat = remember { SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE) }
    AdminScaffold(title = "Traces de diagnostic", onBack = onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            if (traces.isEmpty()) item { Text("Aucune trace", color = tgaGray) }
            items(traces, key = { it.id }) { trace ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text("${timeFormat.format(Date(trace.timestamp))}  ${trace.checkpoint} · ${trace.source}", color = tgaWhite)
                    Text(
                        trace.outcome + (trace.durationMs?.let { " · $it ms" } ?: ""),
                        color = tgaLime,
                        style = MaterialTheme.typography.labelMedium
                    )
                    listOfNotNull(
                        trace.traceId?.let { "trace $it" }, trace.jobId?.let { "job $it" }, trace.sessionId?.let { "session $it" }, trace.extra
                    ).takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" · "), color = tgaGray, style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
