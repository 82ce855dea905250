/*
 * Displays the trace held by a UssdDebugTrace. A header shows the session id, or "aucune" when
 * there is none, and the final result when one is set. Recorded steps follow, numbered from 1,
 * each showing only the sent value and the screen text before and after that are non-null, with a
 * divider below each. Only steps is collected as state; sessionId and finalResult are read
 * directly during composition.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.core.ussd.UssdDebugTrace

/** Débogage USSD : étapes de la dernière session (valeur envoyée, écran avant/après) et résultat final. */
@Composable
fun UssdDebugScreen(
    ussdDebugTrace: UssdDebugTrace,
    onBack: () -> Unit
) {
    // collectAsState recomposes the list each time the trace emits a new step list.
    val steps by ussdDebugTrace.steps.collectAsState()
    AdminScaffold(title = "Débogage USSD", onBack = onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            item {
                Text("Session : ${ussdDebugTrace.sessionId ?: "aucune"}", color = tgaGray)
                ussdDebugTrace.finalResult?.let { Text("Résultat : $it", color = tgaLime) }
            }
            // The header item stays above this placeholder, so the session line shows even with no
            // steps.
            if (steps.isEmpty()) item { Text("Aucune étape enregistrée", color = tgaGray) }
            itemsIndexed(steps) { index, step ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    // index + 1 turns the zero-based position into the 1-based numbering shown to
                    // the user.
                    Text("${index + 1}. ${step.label}", color = tgaWhite)
                    step.sentValue?.let { Text("Envoyé : $it", color = tgaLime, style = MaterialTheme.typography.bodySmall) }
                    step.observed?.let { Text("Avant : $it", color = tgaGray, style = MaterialTheme.typography.bodySmall) }
                    step.observedAfter?.let { Text("Après : $it", color = tgaGray, style = MaterialTheme.typography.bodySmall) }
                }
                // A divider follows every step, including the last.
                HorizontalDivider()
            }
        }
    }
}
