/*
 * Shows the device trust report held in the view model's state. The layout is a summary card, the
 * active threat codes, then one row per detector result. Item bodies and top bar icons are
 * top-level composable values that are passed by reference into the `LazyColumn` and
 * `AdminScaffold`. The summary slot picks a spinner, a text or the card from the loading flag and
 * whether a report exists. The sections below the card are added only once a report exists, and
 * the refresh button calls the view model.
 */
package com.galriren.momoassistant.presentation.security.devicetrust

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaSurfaceElevated
import com.galriren.momoassistant.presentation.settings.AdminScaffold
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.presentation.components.SectionLabel

// Lazy list items of the device trust detail screen
internal val headerSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
}

/**
 * The label and spacer values are each used once, in the order the screen lists them.
 */
internal val activeThreatsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Menaces actives")
}

internal val activeThreatsSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/**
 * The same 20 dp gap is used twice: before the threats section and before the detectors section.
 */
internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
}

internal val detectorsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Détecteurs")
}

internal val detectorsSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/**
 * This gap follows the last detector row, so the list ends with space below the final entry.
 */
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

// Top bar icons
internal val backIcon = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = tgaWhite)
}

/**
 * Passed as the `IconButton` content, so the refresh button draws this lime sync icon.
 */
internal val refreshIcon = @Composable {
    Icon(Icons.Filled.Sync, "Rafraîchir", tint = tgaLime)
}

/** Détail de confiance de l'appareil : score, menaces actives et résultat de chaque détecteur. */
@Composable
fun DeviceTrustDetailScreen(
    viewModel: DeviceTrustDetailViewModel,
    onNavigateUp: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    AdminScaffold(
        title = "Confiance de l'appareil",
        onBack = onNavigateUp,
        navigationIcon = backIcon,
        actions = { IconButton(onClick = viewModel::refresh, content = refreshIcon) }
    ) { padding ->
        val report = uiState.report
        // The horizontal 16 dp is added on top of the scaffold's own insets.
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            item(content = headerSpacer)
            item {
                when {
                    // The spinner appears only while loading with no report yet. When a report
                    // already exists during a reload, the existing card stays on screen.
                    uiState.isLoading && report == null -> CircularProgressIndicator(color = tgaLime)
                    // Without a report, the error message is shown if one is set; otherwise the
                    // text falls back to the no-evaluation placeholder.
                    report == null -> Text(uiState.errorMessage ?: "Aucune évaluation disponible", color = tgaGray)
                    else -> Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = tgaSurfaceElevated)
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            // The score is printed against a fixed 100, for example "Score :
                            // 82/100".
                            Text("Score : ${report.score}/100", style = MaterialTheme.typography.headlineSmall, color = tgaLime)
                            Text("Niveau : ${report.level.name} · Statut : ${report.status.name}", color = tgaWhite)
                            // Uses the platform's default locale and date-time style. `timestamp`
                            // is read as epoch milliseconds, and the evaluation time is appended
                            // in milliseconds.
                            Text(
                                "Évalué le ${DateFormat.getDateTimeInstance().format(Date(report.timestamp))} en ${report.evaluationDurationMs} ms",
                                style = MaterialTheme.typography.bodySmall,
                                color = tgaGray
                            )
                            // When a report exists, an error is shown in red under the timing line
                            // instead of replacing the card.
                            uiState.errorMessage?.let { Text(it, color = tgaRedLight) }
                        }
                    }
                }
            }
            if (report != null) {
                item(content = sectionSpacer)
                item(content = activeThreatsLabel)
                item(content = activeThreatsSpacer)
                // With no threats, only this text appears, because `items` adds nothing for an
                // empty list.
                if (report.activeThreats.isEmpty()) item { Text("Aucune menace active", color = tgaGray) }
                // Each active threat becomes one red bullet line showing its code.
                items(report.activeThreats) { threat -> Text("• ${threat.code}", color = tgaRedLight) }
                item(content = sectionSpacer)
                item(content = detectorsLabel)
                item(content = detectorsSpacer)
                // Each row puts the detector name on the left, where it takes the remaining width,
                // and a summary on the right. For a result with no threats, 12 ms and a cached
                // value, the summary reads "OK · 12 ms (cache)" in gray. For threats with codes X
                // and Y, it reads "X, Y · 12 ms" in red, since `joinToString` separates codes with
                // ", ".
                items(report.detectorResults) { result ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text(result.detector.toString(), modifier = Modifier.weight(1f), color = tgaWhite)
                        Text(
                            (if (result.threats.isEmpty()) "OK" else result.threats.joinToString { it.code.toString() }) +
                                " · ${result.durationMs} ms" + if (result.fromCache) " (cache)" else "",
                            color = if (result.threats.isEmpty()) tgaGray else tgaRedLight,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The closing spacer is added only together with the report sections.
                item(content = bottomSpacer)
            }
        }
    }
}
